/*
 * Wraps one paragraph-properties element (CTPPr) of a DOCX paragraph and reads or writes its
 * children in place, so every change lands in the backing XML. Run properties and section
 * properties get wrapper objects cached in fields. These are built in the constructor when the
 * element already holds them, and otherwise on demand through the create flag of their getters.
 * All on/off flags share one reading rule and one writing rule, and each simple valued setting is
 * replaced by a fresh element on every set. The owning paragraph is linked both ways through
 * setParent.
 */
package io.obrifen.doc.io.schema.docx;

import java.math.BigInteger;
import java.util.Optional;

import org.apache.poi.ooxml.util.POIXMLUnits;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTCnf;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDecimalNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFramePr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTInd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTNumPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPBdr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSpacing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTString;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTabs;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTextAlignment;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTextDirection;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTextAlignment;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTextDirection;

public class DOCXPPr implements ICTElement {

	/**
	 * Backing element; every accessor below goes straight to it, so no values are cached here
	 * apart from the two child wrappers.
	 */
	private final CTPPr _ct;
	private DOCXP       _parent;
	/**
	 * Cached wrapper of the rPr child; null until one exists or getRPr(true) creates it.
	 */
	private DOCXParaRPr _rPr;
	/**
	 * Cached wrapper of the sectPr child; null until one exists or getSectPr(true) creates it.
	 */
	private DOCXSectPr _sectPr;

	public DOCXPPr(CTPPr pPr, DOCXP parent) {
		_ct = pPr;
		_parent = parent;
		// Children already present in the element are wrapped at once, so the getters without the
		// create flag can return them without touching the XML again.
		_rPr = _ct.getRPr() != null ? new DOCXParaRPr(_ct.getRPr(), this) : null;
		_sectPr = _ct.isSetSectPr() ? new DOCXSectPr(_ct.getSectPr()) : null;
	}

	@Override
	public CTPPr getCT() {
		return _ct;
	}

	public DOCXP getParent() {
		return _parent;
	}

	/**
	 * The field is assigned before the check, so a null parent leaves _parent null and then throws
	 * NullPointerException at getPPr(). The parent's setPPr is called only when the parent does
	 * not already hold this object.
	 */
	public void setParent(DOCXP parent) {
		_parent = parent;
		if (!this.equals(_parent.getPPr()))
			_parent.setPPr(this);
	}

	public DOCXParaRPr getRPr() {
		return getRPr(false);
	}

	/**
	 * With create false this never changes the XML. With create true and no cached wrapper, an
	 * empty rPr child is added and wrapped. Later calls return that same wrapper.
	 */
	public DOCXParaRPr getRPr(boolean create) {
		if (_rPr == null && create)
			_rPr = new DOCXParaRPr(_ct.addNewRPr(), this);
		return _rPr;
	}

	public void setRPr(DOCXParaRPr rPr) {
		_rPr = rPr;
		_ct.setRPr(_rPr.getCT());
		// The element holds a copy of rPr's, so the wrapper kept is one of the copy.
		_rPr = new DOCXParaRPr(_ct.getRPr(), this);
		// Same guard as setParent, applied to the run properties. A null rPr throws at setRPr
		// above before anything is linked.
		if (!this.equals(_rPr.getParent()))
			_rPr.setParent(this);
	}

	/**
	 * Reports the cached wrapper, not the XML, so an rPr added to the element through getCT()
	 * directly is not seen here.
	 */
	public boolean isSetRPr() {
		return _rPr != null;
	}

	/**
	 * Three cases: no child element gives false; an element with no val attribute counts as on and
	 * gives true; otherwise the val attribute is parsed with POIXMLUnits.parseOnOff. Every other
	 * isX method below uses this same rule.
	 */
	public boolean isAdjustRightInd() {
		final CTOnOff onOff = _ct.getAdjustRightInd();
		return onOff != null && (!onOff.isSetVal() || POIXMLUnits.parseOnOff(onOff));
	}

	/**
	 * Reuses the existing child or adds one, then always writes an explicit val. Setting false
	 * therefore keeps the element with val false rather than removing it, and the getter reads it
	 * back as false through parseOnOff.
	 */
	public void setAdjustRightInd(boolean adjustRightInd) {
		CTOnOff onOff = _ct.getAdjustRightInd();
		if (onOff == null) onOff = _ct.addNewAdjustRightInd();
		onOff.setVal(adjustRightInd);
	}

	public boolean isAutoSpaceDE() {
		final CTOnOff onOff = _ct.getAutoSpaceDE();
		return onOff != null && (!onOff.isSetVal() || POIXMLUnits.parseOnOff(onOff));
	}

	public void setAutoSpaceDE(boolean autoSpaceDE) {
		CTOnOff onOff = _ct.getAutoSpaceDE();
		if (onOff == null) onOff = _ct.addNewAutoSpaceDE();
		onOff.setVal(autoSpaceDE);
	}

	public boolean isAutoSpaceDN() {
		final CTOnOff onOff = _ct.getAutoSpaceDN();
		return onOff != null && (!onOff.isSetVal() || POIXMLUnits.parseOnOff(onOff));
	}

	public void setAutoSpaceDN(boolean autoSpaceDN) {
		CTOnOff onOff = _ct.getAutoSpaceDN();
		if (onOff == null) onOff = _ct.addNewAutoSpaceDN();
		onOff.setVal(autoSpaceDN);
	}

	public boolean isBidi() {
		final CTOnOff onOff = _ct.getBidi();
		return onOff != null && (!onOff.isSetVal() || POIXMLUnits.parseOnOff(onOff));
	}

	public void setBidi(boolean bidi) {
		CTOnOff onOff = _ct.getBidi();
		if (onOff == null) onOff = _ct.addNewBidi();
		onOff.setVal(bidi);
	}

	public CTCnf getCnfStyle() {
		return _ct.getCnfStyle();
	}

	public void setCnfStyle(CTCnf cnfStyle) {
		_ct.setCnfStyle(cnfStyle);
	}

	public boolean isContextualSpacing() {
		final CTOnOff onOff = _ct.getContextualSpacing();
		return onOff != null && (!onOff.isSetVal() || POIXMLUnits.parseOnOff(onOff));
	}

	public void setContextualSpacing(boolean contextualSpacing) {
		CTOnOff onOff = _ct.getContextualSpacing();
		if (onOff == null) onOff = _ct.addNewContextualSpacing();
		onOff.setVal(contextualSpacing);
	}

	/**
	 * Empty when the element or its val is absent, giving null. longValue keeps only the low 64
	 * bits of a BigInteger outside the long range.
	 */
	public Long getDivId() {
		return Optional.ofNullable(_ct.getDivId())
			.map(CTDecimalNumber::getVal)
			.map(BigInteger::longValue)
			.orElse(null);
	}

	/**
	 * A new element replaces any old one on every call. A null argument is unboxed by
	 * BigInteger.valueOf and throws, so this cannot clear the setting.
	 */
	public void setDivId(Long divId) {
		CTDecimalNumber dn = CTDecimalNumber.Factory.newInstance();
		dn.setVal(BigInteger.valueOf(divId));
		_ct.setDivId(dn);
	}

	public CTFramePr getFramePr() {
		return _ct.getFramePr();
	}

	public void setFramePr(CTFramePr framePr) {
		_ct.setFramePr(framePr);
	}

	public CTInd getInd() {
		return _ct.getInd();
	}

	public void setInd(CTInd ind) {
		_ct.setInd(ind);
	}

	public STJc.Enum getJc() {
		return Optional.ofNullable(_ct.getJc()).map(CTJc::getVal).orElse(null);
	}

	/**
	 * The value is written through _ct.getJc() after the set, so it lands on the element the
	 * paragraph now holds.
	 */
	public void setJc(STJc.Enum jc) {
		_ct.setJc(CTJc.Factory.newInstance());
		_ct.getJc().setVal(jc);
	}

	public boolean isKeepLines() {
		final CTOnOff onOff = _ct.getKeepLines();
		return onOff != null && (!onOff.isSetVal() || POIXMLUnits.parseOnOff(onOff));
	}

	public void setKeepLines(boolean keepLines) {
		CTOnOff onOff = _ct.getKeepLines();
		if (onOff == null) onOff = _ct.addNewKeepLines();
		onOff.setVal(keepLines);
	}

	/**
	 * Same absent, no-val and parsed cases as isAdjustRightInd.
	 */
	public boolean isKeepNext() {
		final CTOnOff onOff = _ct.getKeepNext();
		return onOff != null && (!onOff.isSetVal() || POIXMLUnits.parseOnOff(onOff));
	}

	public void setKeepNext(boolean keepNext) {
		CTOnOff onOff = _ct.getKeepNext();
		if (onOff == null) onOff = _ct.addNewKeepNext();
		onOff.setVal(keepNext);
	}

	public boolean isKinsoku() {
		final CTOnOff onOff = _ct.getKinsoku();
		return onOff != null && (!onOff.isSetVal() || POIXMLUnits.parseOnOff(onOff));
	}

	public void setKinsoku(boolean kinsoku) {
		CTOnOff onOff = _ct.getKinsoku();
		if (onOff == null) onOff = _ct.addNewKinsoku();
		onOff.setVal(kinsoku);
	}

	public boolean isMirrorIndents() {
		final CTOnOff onOff = _ct.getMirrorIndents();
		return onOff != null && (!onOff.isSetVal() || POIXMLUnits.parseOnOff(onOff));
	}

	public void setMirrorIndents(boolean mirrorIndents) {
		CTOnOff onOff = _ct.getMirrorIndents();
		if (onOff == null) onOff = _ct.addNewMirrorIndents();
		onOff.setVal(mirrorIndents);
	}

	public CTNumPr getNumPr() {
		return _ct.getNumPr();
	}

	public void setNumPr(CTNumPr numPr) {
		_ct.setNumPr(numPr);
	}

	/**
	 * Same null and range handling as getDivId.
	 */
	public Long getOutlineLvl() {
		return Optional.ofNullable(_ct.getOutlineLvl())
			.map(CTDecimalNumber::getVal)
			.map(BigInteger::longValue)
			.orElse(null);
	}

	/**
	 * Same replace-on-set behaviour as setDivId; a null level throws before the element is
	 * changed.
	 */
	public void setOutlineLvl(Long outlineLvl) {
		CTDecimalNumber ol = CTDecimalNumber.Factory.newInstance();
		ol.setVal(BigInteger.valueOf(outlineLvl));
		_ct.setOutlineLvl(ol);
	}

	public boolean isOverflowPunct() {
		final CTOnOff onOff = _ct.getOverflowPunct();
		return onOff != null && (!onOff.isSetVal() || POIXMLUnits.parseOnOff(onOff));
	}

	public void setOverflowPunct(boolean overflowPunct) {
		CTOnOff onOff = _ct.getOverflowPunct();
		if (onOff == null) onOff = _ct.addNewOverflowPunct();
		onOff.setVal(overflowPunct);
	}

	public boolean isPageBreakBefore() {
		final CTOnOff onOff = _ct.getPageBreakBefore();
		return onOff != null && (!onOff.isSetVal() || POIXMLUnits.parseOnOff(onOff));
	}

	public void setPageBreakBefore(boolean pageBreakBefore) {
		CTOnOff onOff = _ct.getPageBreakBefore();
		if (onOff == null) onOff = _ct.addNewPageBreakBefore();
		onOff.setVal(pageBreakBefore);
	}

	public CTPBdr getPBdr() {
		return _ct.getPBdr();
	}

	public void setPBdr(CTPBdr pBdr) {
		_ct.setPBdr(pBdr);
	}

	public String getPStyle() {
		return Optional.ofNullable(_ct.getPStyle()).map(CTString::getVal).orElse(null);
	}

	/**
	 * Builds a standalone CTString and hands it to the element, replacing any earlier style
	 * reference.
	 */
	public void setPStyle(String pStyle) {
		CTString ps = CTString.Factory.newInstance();
		ps.setVal(pStyle);
		_ct.setPStyle(ps);
	}

	public DOCXSectPr getSectPr() {
		return getSectPr(false);
	}

	/**
	 * If the element already holds a sectPr that was never wrapped, it is reused instead of adding
	 * a second one.
	 */
	public DOCXSectPr getSectPr(boolean create){
		// A wrapper is made only when asked and none is cached; without the create flag a
		// paragraph with no sectPr returns null.
		if (_sectPr == null && create){
			CTSectPr ctSectPr = _ct.isSetSectPr() ? _ct.getSectPr() : _ct.addNewSectPr();
			_sectPr = new DOCXSectPr(ctSectPr);
		}
		return _sectPr;
	}

	/**
	 * Unlike setRPr, no parent link is set on the new wrapper, since DOCXSectPr is built here from
	 * the element alone.
	 */
	public void setSectPr(CTSectPr sectPr) {
		_ct.setSectPr(sectPr);
		// The element holds a copy of sectPr, so the wrapper kept is one of the copy.
		_sectPr = new DOCXSectPr(_ct.getSectPr());
	}

	public CTShd getShd() {
		return _ct.getShd();
	}

	public void setShd(CTShd shd) {
		_ct.setShd(shd);
	}

	public boolean isSnapToGrid() {
		final CTOnOff onOff = _ct.getSnapToGrid();
		return onOff != null && (!onOff.isSetVal() || POIXMLUnits.parseOnOff(onOff));
	}

	public void setSnapToGrid(boolean snapToGrid) {
		CTOnOff onOff = _ct.getSnapToGrid();
		if (onOff == null) onOff = _ct.addNewSnapToGrid();
		onOff.setVal(snapToGrid);
	}

	public CTSpacing getSpacing() {
		return _ct.getSpacing();
	}

	public void setSpacing(CTSpacing spacing) {
		_ct.setSpacing(spacing);
	}

	public boolean isSuppressAutoHyphens() {
		final CTOnOff onOff = _ct.getSuppressAutoHyphens();
		return onOff != null && (!onOff.isSetVal() || POIXMLUnits.parseOnOff(onOff));
	}

	public void setSuppressAutoHyphens(boolean suppressAutoHyphens) {
		CTOnOff onOff = _ct.getSuppressAutoHyphens();
		if (onOff == null) onOff = _ct.addNewSuppressAutoHyphens();
		onOff.setVal(suppressAutoHyphens);
	}

	public boolean isSuppressLineNumbers() {
		final CTOnOff onOff = _ct.getSuppressLineNumbers();
		return onOff != null && (!onOff.isSetVal() || POIXMLUnits.parseOnOff(onOff));
	}

	public void setSuppressLineNumbers(boolean suppressLineNumbers) {
		CTOnOff onOff = _ct.getSuppressLineNumbers();
		if (onOff == null) onOff = _ct.addNewSuppressLineNumbers();
		onOff.setVal(suppressLineNumbers);
	}

	public boolean isSuppressOverlap() {
		final CTOnOff onOff = _ct.getSuppressOverlap();
		return onOff != null && (!onOff.isSetVal() || POIXMLUnits.parseOnOff(onOff));
	}

	public void setSuppressOverlap(boolean suppressOverlap) {
		CTOnOff onOff = _ct.getSuppressOverlap();
		if (onOff == null) onOff = _ct.addNewSuppressOverlap();
		onOff.setVal(suppressOverlap);
	}

	public CTTabs getTabs() {
		return _ct.getTabs();
	}

	public void setTabs(CTTabs tabs) {
		_ct.setTabs(tabs);
	}

	/**
	 * Null when no textAlignment child exists.
	 */
	public STTextAlignment.Enum getTextAlignment() {
		return Optional.ofNullable(_ct.getTextAlignment())
			.map(CTTextAlignment::getVal)
			.orElse(null);
	}

	/**
	 * Replaces any existing textAlignment child with a new one holding only this value.
	 */
	public void setTextAlignment(STTextAlignment.Enum textAlignment) {
		CTTextAlignment ta = CTTextAlignment.Factory.newInstance();
		ta.setVal(textAlignment);
		_ct.setTextAlignment(ta);
	}

	public STTextDirection.Enum getTextDirection() {
		return Optional.ofNullable(_ct.getTextDirection())
			.map(CTTextDirection::getVal)
			.orElse(null);
	}

	/**
	 * Same replace-on-set pattern as setTextAlignment, for the text direction child.
	 */
	public void setTextDirection(STTextDirection.Enum textDirection) {
		CTTextDirection td = CTTextDirection.Factory.newInstance();
		td.setVal(textDirection);
		_ct.setTextDirection(td);
	}

	public boolean isTopLinePunct() {
		final CTOnOff onOff = _ct.getTopLinePunct();
		return onOff != null && (!onOff.isSetVal() || POIXMLUnits.parseOnOff(onOff));
	}

	public void setTopLinePunct(boolean topLinePunct) {
		CTOnOff onOff = _ct.getTopLinePunct();
		if (onOff == null) onOff = _ct.addNewTopLinePunct();
		onOff.setVal(topLinePunct);
	}

	/**
	 * Same absent, no-val and parsed cases as isAdjustRightInd; an absent widowControl child reads
	 * as false here.
	 */
	public boolean isWidowControl() {
		final CTOnOff onOff = _ct.getWidowControl();
		return onOff != null && (!onOff.isSetVal() || POIXMLUnits.parseOnOff(onOff));
	}

	public void setWidowControl(boolean widowControl) {
		CTOnOff onOff = _ct.getWidowControl();
		if (onOff == null) onOff = _ct.addNewWidowControl();
		onOff.setVal(widowControl);
	}

	public boolean isWordWrap() {
		final CTOnOff onOff = _ct.getWordWrap();
		return onOff != null && (!onOff.isSetVal() || POIXMLUnits.parseOnOff(onOff));
	}

	/**
	 * Same reuse-or-add and explicit val writing as setAdjustRightInd.
	 */
	public void setWordWrap(boolean wordWrap) {
		CTOnOff onOff = _ct.getWordWrap();
		if (onOff == null) onOff = _ct.addNewWordWrap();
		onOff.setVal(wordWrap);
	}
}
