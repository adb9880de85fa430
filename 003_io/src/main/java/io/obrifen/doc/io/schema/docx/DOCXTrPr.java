/*
 * Wraps a CTTrPr element for a table row, where each property is stored as a repeatable child
 * array. Getters read only the first array entry and return null or false when the array is empty.
 * Setters replace the whole array with a single new entry, so any extra entries already in the XML
 * are dropped on write. As with the cell-properties wrapper, setParent and DOCXTr.setTrPr call
 * each other to tie the wrapper and its row together.
 */
package io.obrifen.doc.io.schema.docx;

import java.math.BigInteger;

import org.apache.poi.ooxml.util.POIXMLUnits;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTCnf;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDecimalNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHeight;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTJcTable;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTrPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJcTable;

public class DOCXTrPr implements ICTElement {
    private final CTTrPr _ct;
    private DOCXTr _parent;

    public DOCXTrPr(CTTrPr trPr, DOCXTr parent) {
        _ct = trPr;
        _parent = parent;
    }

    @Override
    public CTTrPr getCT() {
        return _ct;
    }

    public DOCXTr getParent() {
        return _parent;
    }

    /**
     * When the row holds another wrapper, parent.setTrPr copies this XML into the row and installs
     * a fresh wrapper of the copy, so this object is not the one the row returns afterwards.
     */
    public void setParent(DOCXTr parent) {
        _parent = parent;
        if (!this.equals(parent.getTrPr())) {
            parent.setTrPr(this);
        }
    }

    /**
     * An empty array reads false, and a first entry without val reads true; otherwise that entry's
     * val decides, and only the first entry counts even if later ones differ.
     */
    public boolean isCantSplit() {
        CTOnOff[] arr = _ct.getCantSplitArray();
        return arr.length > 0 && (!arr[0].isSetVal() || POIXMLUnits.parseOnOff(arr[0]));
    }

    public void setCantSplit(boolean cantSplit) {
        CTOnOff onOff = CTOnOff.Factory.newInstance();
        onOff.setVal(cantSplit);
        _ct.setCantSplitArray(new CTOnOff[] {onOff});
    }

    public CTCnf getCnfStyle() {
        CTCnf[] arr = _ct.getCnfStyleArray();
        return arr.length > 0 ? arr[0] : null;
    }

    public void setCnfStyle(CTCnf cnfStyle) {
        _ct.setCnfStyleArray(new CTCnf[] {cnfStyle});
    }

    public Integer getDivId() {
        CTDecimalNumber[] arr = _ct.getDivIdArray();
        // intValue keeps only the low 32 bits of the stored BigInteger.
        return arr.length > 0 ? arr[0].getVal().intValue() : null;
    }

    public void setDivId(Integer divId) {
        CTDecimalNumber dn = CTDecimalNumber.Factory.newInstance();
        dn.setVal(BigInteger.valueOf(divId));
        _ct.setDivIdArray(new CTDecimalNumber[] {dn});
    }

    /**
     * The whole number stored in the XML comes back as a Double, so a gridAfter of 3 is returned
     * as 3.0.
     */
    public Double getGridAfter() {
        CTDecimalNumber[] arr = _ct.getGridAfterArray();
        return arr.length > 0 ? arr[0].getVal().doubleValue() : null;
    }

    /**
     * longValue cuts off any fraction, so 2.7 is written as 2; a null argument throws
     * NullPointerException.
     */
    public void setGridAfter(Double gridAfter) {
        CTDecimalNumber dn = CTDecimalNumber.Factory.newInstance();
        dn.setVal(BigInteger.valueOf(gridAfter.longValue()));
        _ct.setGridAfterArray(new CTDecimalNumber[] {dn});
    }

    public Double getGridBefore() {
        CTDecimalNumber[] arr = _ct.getGridBeforeArray();
        return arr.length > 0 ? arr[0].getVal().doubleValue() : null;
    }

    /**
     * Truncates the same way as setGridAfter, so 1.9 is written as 1.
     */
    public void setGridBefore(Double gridBefore) {
        CTDecimalNumber dn = CTDecimalNumber.Factory.newInstance();
        dn.setVal(BigInteger.valueOf(gridBefore.longValue()));
        _ct.setGridBeforeArray(new CTDecimalNumber[] {dn});
    }

    public boolean isHidden() {
        CTOnOff[] arr = _ct.getHiddenArray();
        return arr.length > 0 && (!arr[0].isSetVal() || POIXMLUnits.parseOnOff(arr[0]));
    }

    public void setHidden(boolean hidden) {
        CTOnOff onOff = CTOnOff.Factory.newInstance();
        onOff.setVal(hidden);
        _ct.setHiddenArray(new CTOnOff[] {onOff});
    }

    public STJcTable.Enum getJc() {
        CTJcTable[] arr = _ct.getJcArray();
        return arr.length > 0 ? arr[0].getVal() : null;
    }

    public void setJc(STJcTable.Enum jc) {
        CTJcTable jcTable = CTJcTable.Factory.newInstance();
        jcTable.setVal(jc);
        _ct.setJcArray(new CTJcTable[] {jcTable});
    }

    /**
     * Returns the live first entry, so edits to it change the XML directly.
     */
    public CTTblWidth getTblCellSpacing() {
        CTTblWidth[] arr = _ct.getTblCellSpacingArray();
        return arr.length > 0 ? arr[0] : null;
    }

    public void setTblCellSpacing(CTTblWidth tblCellSpacing) {
        _ct.setTblCellSpacingArray(new CTTblWidth[] {tblCellSpacing});
    }

    public boolean isTblHeader() {
        CTOnOff[] arr = _ct.getTblHeaderArray();
        return arr.length > 0 && (!arr[0].isSetVal() || POIXMLUnits.parseOnOff(arr[0]));
    }

    public void setTblHeader(boolean tblHeader) {
        CTOnOff onOff = CTOnOff.Factory.newInstance();
        onOff.setVal(tblHeader);
        _ct.setTblHeaderArray(new CTOnOff[] {onOff});
    }

    public CTHeight getTrHeight() {
        CTHeight[] arr = _ct.getTrHeightArray();
        return arr.length > 0 ? arr[0] : null;
    }

    public void setTrHeight(CTHeight trHeight) {
        _ct.setTrHeightArray(new CTHeight[] {trHeight});
    }

    public CTTblWidth getWAfter() {
        CTTblWidth[] arr = _ct.getWAfterArray();
        return arr.length > 0 ? arr[0] : null;
    }

    public void setWAfter(CTTblWidth wAfter) {
        _ct.setWAfterArray(new CTTblWidth[] {wAfter});
    }

    public CTTblWidth getWBefore() {
        CTTblWidth[] arr = _ct.getWBeforeArray();
        return arr.length > 0 ? arr[0] : null;
    }

    public void setWBefore(CTTblWidth wBefore) {
        _ct.setWBeforeArray(new CTTblWidth[] {wBefore});
    }
}
