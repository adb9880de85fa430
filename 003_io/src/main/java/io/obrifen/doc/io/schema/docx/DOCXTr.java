/*
 * Wraps a POI table row together with its CTRow element, the parent table wrapper and an optional
 * row-properties wrapper. It also holds a list of cell wrappers filled from POI's cells at
 * construction. The cell methods change the POI row and the list together by position. The two
 * stay index-aligned only while cells are added and removed through this class.
 */
package io.obrifen.doc.io.schema.docx;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;

public class DOCXTr extends AbstractVisitable {
    private final XWPFTableRow _xwpf;
    private final CTRow _ct;
    private final DOCXTbl _parent;
    private DOCXTrPr _trPr;
    /**
     * This initial empty list is replaced in the constructor.
     */
    private List<DOCXTc> _cells = new ArrayList<>();

    public DOCXTr(XWPFTableRow xwpfTableRow, DOCXTbl parent) {
        _xwpf = xwpfTableRow;
        _ct = _xwpf.getCtRow();
        _parent = parent;
        _trPr = _ct.isSetTrPr() ? new DOCXTrPr(_ct.getTrPr(), this) : null;
        _cells = getTableCellsFromXWPF();
    }

    @Override
    public CTRow getCT() {
        return _ct;
    }

    @Override
    public Object accept(IDOCXVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public XWPFTableRow getXWPF() {
        return _xwpf;
    }

    @Override
    public DOCXTbl getParent() {
        return _parent;
    }

    public DOCXTrPr getTrPr() {
        return getTrPr(false);
    }

    public DOCXTrPr getTrPr(boolean create) {
        if (_trPr == null && create) {
            _trPr = new DOCXTrPr(_ct.addNewTrPr(), this);
        }
        return _trPr;
    }

    public void setTrPr(DOCXTrPr trPr) {
        _trPr = trPr;
        _ct.setTrPr(_trPr.getCT());
        // The row holds a copy of that element, so the wrapper kept is one of the copy.
        _trPr = new DOCXTrPr(_ct.getTrPr(), this);
        if (!this.equals(_trPr.getParent())) {
            _trPr.setParent(this);
        }
    }

    public boolean isSetTrPr() {
        return _trPr != null;
    }

    /**
     * The list itself is returned, so adding to it or removing from it changes no XML.
     */
    public List<DOCXTc> getTableCells() {
        return _cells;
    }

    public DOCXTc createTableCell() {
        DOCXTc cell = new DOCXTc(_xwpf.createCell(), this);
        _cells.add(cell);
        return cell;
    }

    public void removeTableCell(int pos) {
        _xwpf.removeCell(pos);
        _cells.remove(pos);
    }

    public void clearTableCells() {
        // Removal runs from the last cell down so each index still names an existing cell; with
        // three cells it removes 2, then 1, then 0.
        for (int i = _ct.sizeOfTcArray() - 1; i >= 0; ) {
            _xwpf.removeCell(i--);
        }
        _cells.clear();
    }

    /**
     * Yields null rather than an empty list when POI gives null, and _cells is then null.
     */
    private List<DOCXTc> getTableCellsFromXWPF() {
        List<DOCXTc> cells;
        List<XWPFTableCell> xwpfTableCells = _xwpf.getTableCells();
        if (xwpfTableCells == null) {
            cells = null;
        } else {
            cells = new ArrayList<>();
            for (XWPFTableCell xwpfTableCell : xwpfTableCells) {
                cells.add(new DOCXTc(xwpfTableCell, this));
            }
        }
        return cells;
    }
}
