/*
 * Wraps the document settings part together with its parent document, and reads or writes two
 * on/off settings: even-and-odd headers and gutter-at-top. Each getter treats a missing element as
 * false and an element without val as true. Each setter reuses an existing element or adds one,
 * then writes val explicitly.
 */
package io.obrifen.doc.io.schema.docx;

import org.apache.poi.ooxml.util.POIXMLUnits;
import org.apache.poi.xwpf.usermodel.XWPFSettings;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSettings;

public class DOCXSettings implements IXWPFElement {
    private final XWPFSettings _xwpf;
    private final CTSettings _ct;
    private final DOCXDocument _parent;

    public DOCXSettings(XWPFSettings xwpfSettings, DOCXDocument parent) {
        _xwpf = xwpfSettings;
        _ct = _xwpf.getCTSettings();
        _parent = parent;
    }

    @Override
    public CTSettings getCT() {
        return _ct;
    }

    @Override
    public XWPFSettings getXWPF() {
        return _xwpf;
    }

    @Override
    public DOCXDocument getParent() {
        return _parent;
    }

    public boolean isEvenAndOddHeaders() {
        CTOnOff onOff = _ct.getEvenAndOddHeaders();
        return onOff != null && (!onOff.isSetVal() || POIXMLUnits.parseOnOff(onOff));
    }

    /**
     * Setting false keeps the element with val set to off rather than removing it.
     */
    public void setEvenAndOddHeaders(boolean value) {
        CTOnOff onOff = _ct.isSetEvenAndOddHeaders() ? _ct.getEvenAndOddHeaders() : _ct.addNewEvenAndOddHeaders();
        onOff.setVal(value);
    }

    public boolean isGutterAtTop() {
        CTOnOff onOff = _ct.getGutterAtTop();
        return onOff != null && (!onOff.isSetVal() || POIXMLUnits.parseOnOff(onOff));
    }

    public void setGutterAtTop(boolean value) {
        CTOnOff onOff = _ct.isSetGutterAtTop() ? _ct.getGutterAtTop() : _ct.addNewGutterAtTop();
        onOff.setVal(value);
    }
}
