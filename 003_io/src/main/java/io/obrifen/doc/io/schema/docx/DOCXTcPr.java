/*
 * Wraps a CTTcPr element and reads or writes cell properties, either straight through to the XML
 * or via small value conversions. It also keeps a DOCXTcBorders wrapper and a back-link to the
 * owning cell. Setters build a fresh XmlBeans element and set it, replacing any existing one.
 * Getters that unwrap a value return null when the element is absent. setParent and DOCXTc.setTcPr
 * call each other until the cell's wrapper and the wrapper's parent agree.
 */
package io.obrifen.doc.io.schema.docx;

import java.math.BigInteger;
import java.util.Optional;

import org.apache.poi.ooxml.util.POIXMLUnits;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTCnf;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDecimalNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTextDirection;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTVMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTVerticalJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTextDirection;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalJc;

public class DOCXTcPr implements ICTElement {
    private final CTTcPr _ct;
    private DOCXTc _parent;
    private DOCXTcBorders _borders;

    /**
     * Borders are wrapped only when present at construction; otherwise getTcBorders stays null
     * until setTcBorders is called.
     */
    public DOCXTcPr(CTTcPr tcPr, DOCXTc parent) {
        _ct = tcPr;
        _parent = parent;
        if (_ct.isSetTcBorders()) {
            _borders = new DOCXTcBorders(_ct.getTcBorders());
        }
    }

    @Override
    public CTTcPr getCT() {
        return _ct;
    }

    public DOCXTc getParent() {
        return _parent;
    }

    /**
     * If the cell does not already hold this object, parent.setTcPr copies this XML into the cell
     * and installs a fresh wrapper of the copy whose parent is the cell, so afterwards
     * parent.getTcPr() returns that new wrapper rather than this one.
     */
    public void setParent(DOCXTc parent) {
        _parent = parent;
        if (!this.equals(parent.getTcPr())) {
            parent.setTcPr(this);
        }
    }

    public CTCnf getCnfStyle() {
        return _ct.getCnfStyle();
    }

    public void setCnfStyle(CTCnf cnfStyle) {
        _ct.setCnfStyle(cnfStyle);
    }

    /**
     * BigInteger.intValue keeps only the low 32 bits, so a span beyond the int range comes back
     * wrapped rather than clamped.
     */
    public Integer getGridSpan() {
        return Optional.ofNullable(
            _ct.getGridSpan()
        ).map(
            CTDecimalNumber::getVal
        ).map(
            BigInteger::intValue
        ).orElse(null);
    }

    /**
     * gridSpan must not be null, because unboxing it for BigInteger.valueOf throws
     * NullPointerException.
     */
    public void setGridSpan(Integer gridSpan) {
        CTDecimalNumber dn = CTDecimalNumber.Factory.newInstance();
        dn.setVal(BigInteger.valueOf(gridSpan));
        _ct.setGridSpan(dn);
    }

    /**
     * An absent element reads as false, and a present element with no val reads as true; otherwise
     * the val decides, so a hideMark element with val set to false gives false.
     */
    public boolean isHideMark() {
        CTOnOff onOff = _ct.getHideMark();
        return !(onOff == null || onOff.isSetVal() && !POIXMLUnits.parseOnOff(onOff));
    }

    public void setHideMark(boolean hideMark) {
        CTOnOff onOff = CTOnOff.Factory.newInstance();
        onOff.setVal(hideMark);
        _ct.setHideMark(onOff);
    }

    public STMerge.Enum getHMerge() {
        return Optional.ofNullable(
            _ct.getHMerge()
        ).map(
            CTHMerge::getVal
        ).orElse(null);
    }

    public void setHMerge(STMerge.Enum hMerge) {
        CTHMerge hm = CTHMerge.Factory.newInstance();
        hm.setVal(hMerge);
        _ct.setHMerge(hm);
    }

    /**
     * Follows the same three-way rule as isHideMark, and isTcFitText below does too.
     */
    public boolean isNoWrap() {
        CTOnOff onOff = _ct.getNoWrap();
        return !(onOff == null || onOff.isSetVal() && !POIXMLUnits.parseOnOff(onOff));
    }

    public void setNoWrap(boolean noWrap) {
        CTOnOff onOff = CTOnOff.Factory.newInstance();
        onOff.setVal(noWrap);
        _ct.setNoWrap(onOff);
    }

    public CTShd getShd() {
        return _ct.getShd();
    }

    public void setShd(CTShd shd) {
        _ct.setShd(shd);
    }

    public DOCXTcBorders getTcBorders() {
        return _borders;
    }

    /**
     * tcBorders must not be null. The element holds a copy of its CT, and getTcBorders then
     * returns a wrapper of that copy.
     */
    public void setTcBorders(DOCXTcBorders tcBorders) {
        _ct.setTcBorders(tcBorders.getCT());
        _borders = new DOCXTcBorders(_ct.getTcBorders());
    }

    public boolean isTcFitText() {
        CTOnOff onOff = _ct.getTcFitText();
        return !(onOff == null || onOff.isSetVal() && !POIXMLUnits.parseOnOff(onOff));
    }

    public void setTcFitText(boolean tcFitText) {
        CTOnOff onOff = CTOnOff.Factory.newInstance();
        onOff.setVal(tcFitText);
        _ct.setTcFitText(onOff);
    }

    public CTTcMar getTcMar() {
        return _ct.getTcMar();
    }

    public void setTcMar(CTTcMar tcMar) {
        _ct.setTcMar(tcMar);
    }

    public CTTblWidth getTcW() {
        return _ct.getTcW();
    }

    public void setTcW(CTTblWidth tcW) {
        _ct.setTcW(tcW);
    }

    public STTextDirection.Enum getTextDirection() {
        return Optional.ofNullable(
            _ct.getTextDirection()
        ).map(
            CTTextDirection::getVal
        ).orElse(null);
    }

    public void setTextDirection(STTextDirection.Enum textDirection) {
        CTTextDirection td = CTTextDirection.Factory.newInstance();
        td.setVal(textDirection);
        _ct.setTextDirection(td);
    }

    public STVerticalJc.Enum getVAlign() {
        return Optional.ofNullable(
            _ct.getVAlign()
        ).map(
            CTVerticalJc::getVal
        ).orElse(null);
    }

    public void setVAlign(STVerticalJc.Enum vAlign) {
        CTVerticalJc vj = CTVerticalJc.Factory.newInstance();
        vj.setVal(vAlign);
        _ct.setVAlign(vj);
    }

    /**
     * Returns the live child element, or null when it is absent, so edits to the returned object
     * change this tcPr directly.
     */
    public CTVMerge getVMerge() {
        return _ct.getVMerge();
    }

    public void setVMerge(CTVMerge vMerge) {
        _ct.setVMerge(vMerge);
    }
}
