/*
 * Wraps a POI run with its CTR element and its owning DOCXP, adding visitor dispatch, text access
 * and a cached DOCXRPr wrapper for the run's properties, which is created on demand.
 */
package io.obrifen.doc.io.schema.docx;

import java.util.Optional;

import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;

public class DOCXR extends AbstractVisitable implements IDOCXRPrHolder{

	private final XWPFRun _xwpf;
	private final CTR _ct;
	private final DOCXP _parent;
	private DOCXRPr _rPr;


	public DOCXR(XWPFRun xwpfRun, DOCXP parent) {
		_xwpf = xwpfRun;
		_ct = _xwpf.getCTR();
		_parent = parent;
		// Wrapped only when the run already has properties; getRPr(true) creates them later.
		_rPr = _ct.isSetRPr() ? new DOCXRPr(_ct.getRPr(), this) : null;
	}

	public CTR getCT(){
		return _ct;
	}

	@Override
	public Object accept(IDOCXVisitor visitor) {
		return visitor.visit(this);
	}

	public XWPFRun getXWPF() {
		return _xwpf;
	}

	public DOCXP getParent() {
		return _parent;
	}

	public DOCXRPr getRPr() {
		return getRPr(false);
	}

	public DOCXRPr getRPr(boolean create){
		// Without create, a missing wrapper is reported as null and nothing is added.
		if(_rPr == null && create){
			_rPr = new DOCXRPr(_ct.addNewRPr(), this);
		}
		return _rPr;
	}

	public void setRPr(DOCXRPr rPr){
		_rPr = rPr;
		_ct.setRPr(_rPr.getCT());
		// The run holds a copy of that element, so the wrapper kept is one of the copy.
		_rPr = new DOCXRPr(_ct.getRPr(), this);
		// Links the new wrapper back to this run unless it already points here.
		if(!this.equals(_rPr.getParent())){
			_rPr.setParent(this);
		}
	}

	public boolean isSetRPr(){
		// Based on the cached wrapper, not a fresh check of the element.
		return _rPr != null;
	}

	public String getText(){
		return getText(0);
	}

	public String getText(int index){
		// A null text from POI becomes an empty string, so callers never get null.
		return Optional.ofNullable(_xwpf.getText(index)).orElse("");
	}

	public void setText(String text){
		_xwpf.setText(text, 0);
	}
}
