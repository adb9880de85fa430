/*
 * Wraps a table-properties element and pairs it with the table that owns it. Simple values such as
 * alignment, caption, description, style, layout, overlap and band sizes are read through their
 * child elements, returning null when the child is absent. They are set by reusing the child or
 * adding it. Compound parts such as borders, shading, cell margins and look are passed through as
 * the underlying XML objects. setParent and DOCXTbl.setTblPr cooperate so that the table's tblPr
 * and this wrapper's parent stay matched.
 */
package io.obrifen.doc.io.schema.docx;

import io.obrifen.doc.io.schema.utils.Util;

import java.math.BigInteger;
import java.util.Optional;

import org.apache.poi.ooxml.util.POIXMLUnits;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDecimalNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTJcTable;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTString;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblCellMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblLook;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblOverlap;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJcTable;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblOverlap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DOCXTblPr implements ICTElement {
    private static final Logger log = LoggerFactory.getLogger(DOCXTblPr.class);

    private final CTTblPr _ct;
    /**
     * Not final, because setParent can attach this wrapper to a different table.
     */
    private DOCXTbl _parent;

    public DOCXTblPr(CTTblPr tblPr, DOCXTbl parent) {
        _ct = tblPr;
        _parent = parent;
    }

    @Override
    public CTTblPr getCT() {
        return _ct;
    }

    public DOCXTbl getParent() {
        return _parent;
    }

    /**
     * When the table does not already hold this wrapper, the table's setTblPr is called with it.
     * That call places this element's content into the table and gives the table a fresh wrapper.
     * The parent must not be null, because it is dereferenced here.
     */
    public void setParent(DOCXTbl parent) {
        _parent = parent;
        if (!equals(parent.getTblPr())) {
            parent.setTblPr(this);
        }
    }

    /**
     * An absent element means false, a present element without val means true, and otherwise val
     * is parsed as on/off.
     */
    public boolean isBidiVisual() {
        CTOnOff onOff = _ct.getBidiVisual();
        return onOff != null && (!onOff.isSetVal() || POIXMLUnits.parseOnOff(onOff));
    }

    public void setBidiVisual(boolean bidiVisual) {
        CTOnOff onOff = _ct.isSetBidiVisual() ? _ct.getBidiVisual() : _ct.addNewBidiVisual();
        onOff.setVal(bidiVisual);
    }

    /**
     * Null when no jc element is set.
     */
    public STJcTable.Enum getJc() {
        return _ct.isSetJc() ? _ct.getJc().getVal() : null;
    }

    public void setJc(STJcTable.Enum jc) {
        CTJcTable jcTable = _ct.isSetJc() ? _ct.getJc() : _ct.addNewJc();
        jcTable.setVal(jc);
    }

    /**
     * getShd checks isSetShd first, while the other compound getters below call the element getter
     * directly.
     */
    public CTShd getShd() {
        return _ct.isSetShd() ? _ct.getShd() : null;
    }

    public void setShd(CTShd shd) {
        _ct.setShd(shd);
    }

    public CTTblBorders getTblBorders() {
        return _ct.getTblBorders();
    }

    public void setTblBorders(CTTblBorders tblBorders) {
        _ct.setTblBorders(tblBorders);
    }

    public String getTblCaption() {
        return Optional.ofNullable(_ct.getTblCaption())
                .map(CTString::getVal)
                .orElse(null);
    }

    public void setTblCaption(String tblCaption) {
        // Adds tblCaption only if it is missing, so repeated calls update one element.
        CTString ctString = _ct.isSetTblCaption() ? _ct.getTblCaption() : _ct.addNewTblCaption();
        ctString.setVal(tblCaption);
    }

    public CTTblCellMar getTblCellMar() {
        return _ct.getTblCellMar();
    }

    public void setTblCellMar(CTTblCellMar tblCellMar) {
        _ct.setTblCellMar(tblCellMar);
    }

    public Double getTblCellSpacing() {
        // Returns null unless the stored w is a number (a BigInteger); a percentage or measure
        // string is logged and treated as absent.
        return Optional.ofNullable(_ct.getTblCellSpacing())
                .map(CTTblWidth::getW)
                .filter(x -> Util.isTypeSupported(log, x, BigInteger.class, "CTTblWidth.getW"))
                .map(BigInteger.class::cast)
                .map(BigInteger::doubleValue)
                .orElse(null);
    }

    /**
     * The Double is passed to setW unchanged rather than truncated to a long, and a null argument
     * is passed through as well.
     */
    public void setTblCellSpacing(Double tblCellSpacing) {
        CTTblWidth ctTblWidth = _ct.isSetTblCellSpacing() ? _ct.getTblCellSpacing() : _ct.addNewTblCellSpacing();
        ctTblWidth.setW(tblCellSpacing);
    }

    public String getTblDescription() {
        return Optional.ofNullable(_ct.getTblDescription())
                .map(CTString::getVal)
                .orElse(null);
    }

    public void setTblDescription(String tblDescription) {
        CTString ctString = _ct.isSetTblDescription() ? _ct.getTblDescription() : _ct.addNewTblDescription();
        ctString.setVal(tblDescription);
    }

    public CTTblWidth getTblInd() {
        return _ct.getTblInd();
    }

    public void setTblInd(CTTblWidth tblInd) {
        _ct.setTblInd(tblInd);
    }

    /**
     * Returns the type attribute of tblLayout, or null when the element is absent.
     */
    public STTblLayoutType.Enum getTblLayout() {
        return Optional.ofNullable(_ct.getTblLayout())
                .map(CTTblLayoutType::getType)
                .orElse(null);
    }

    public void setTblLayout(STTblLayoutType.Enum tblLayout) {
        CTTblLayoutType ctTblLayoutType = _ct.isSetTblLayout() ? _ct.getTblLayout() : _ct.addNewTblLayout();
        ctTblLayoutType.setType(tblLayout);
    }

    public CTTblLook getTblLook() {
        return _ct.getTblLook();
    }

    public void setTblLook(CTTblLook tblLook) {
        _ct.setTblLook(tblLook);
    }

    public STTblOverlap.Enum getTblOverlap() {
        return Optional.ofNullable(_ct.getTblOverlap())
                .map(CTTblOverlap::getVal)
                .orElse(null);
    }

    public void setTblOverlap(STTblOverlap.Enum tblOverlap) {
        CTTblOverlap ctTblOverlap = _ct.isSetTblOverlap() ? _ct.getTblOverlap() : _ct.addNewTblOverlap();
        ctTblOverlap.setVal(tblOverlap);
    }

    public CTTblPPr getTblpPr() {
        return _ct.getTblpPr();
    }

    public void setTblpPr(CTTblPPr tblpPr) {
        _ct.setTblpPr(tblpPr);
    }

    /**
     * Null when there is no tblStyle element.
     */
    public String getTblStyle() {
        return Optional.ofNullable(_ct.getTblStyle())
                .map(CTString::getVal)
                .orElse(null);
    }

    public void setTblStyle(String tblStyle) {
        CTString ctString = _ct.isSetTblStyle() ? _ct.getTblStyle() : _ct.addNewTblStyle();
        ctString.setVal(tblStyle);
    }

    /**
     * BigInteger.longValue keeps only the low 64 bits, so a value outside the long range wraps
     * instead of failing.
     */
    public Long getTblStyleColBandSize() {
        return Optional.ofNullable(_ct.getTblStyleColBandSize())
                .map(CTDecimalNumber::getVal)
                .map(BigInteger::longValue)
                .orElse(null);
    }

    /**
     * A null argument throws NullPointerException when it is unboxed for BigInteger.valueOf.
     */
    public void setTblStyleColBandSize(Long tblStyleColBandSize) {
        CTDecimalNumber ctDecimalNumber = _ct.isSetTblStyleColBandSize() ? _ct.getTblStyleColBandSize() : _ct.addNewTblStyleColBandSize();
        ctDecimalNumber.setVal(BigInteger.valueOf(tblStyleColBandSize));
    }

    /**
     * Same conversion as getTblStyleColBandSize, applied to the row band size.
     */
    public Long getTblStyleRowBandSize() {
        return Optional.ofNullable(_ct.getTblStyleRowBandSize())
                .map(CTDecimalNumber::getVal)
                .map(BigInteger::longValue)
                .orElse(null);
    }

    public void setTblStyleRowBandSize(Long tblStyleRowBandSize) {
        CTDecimalNumber ctDecimalNumber = _ct.isSetTblStyleRowBandSize() ? _ct.getTblStyleRowBandSize() : _ct.addNewTblStyleRowBandSize();
        ctDecimalNumber.setVal(BigInteger.valueOf(tblStyleRowBandSize));
    }

    public CTTblWidth getTblW() {
        return _ct.getTblW();
    }

    public void setTblW(CTTblWidth tblW) {
        _ct.setTblW(tblW);
    }
}
