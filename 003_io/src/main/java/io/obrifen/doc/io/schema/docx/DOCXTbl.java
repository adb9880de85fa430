/*
 * Wraps a Word table, built from the XWPF table and its body parent, and keeps row wrappers and an
 * optional table-properties wrapper alongside it. Rows are wrapped once at construction and
 * appended by createTableRow, which adds the row to both the XWPF table and this list. Column
 * widths are read from and written to the table grid as raw numbers. setTblPr and
 * DOCXTblPr.setParent call each other to keep the table and its properties wrapper pointing at one
 * another.
 */
package io.obrifen.doc.io.schema.docx;

import io.obrifen.doc.io.schema.utils.Util;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGrid;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGridCol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DOCXTbl extends AbstractBodyElement {
    private static final Logger log = LoggerFactory.getLogger(DOCXTbl.class);

    private final XWPFTable _xwpf;
    private final CTTbl _ct;
    private final AbstractBody _parent;
    /**
     * Null when the table has no tblPr; getTblPr(true) creates one on demand.
     */
    private DOCXTblPr _tblPr; // Nillable

    /**
     * Replaced in the constructor by wrappers of the XWPF rows. Rows added to the XWPF table by
     * other means do not appear here.
     */
    private List<DOCXTr> _rows = new ArrayList<>();

    public DOCXTbl(XWPFTable xwpfTable, AbstractBody parent) {
        _xwpf = xwpfTable;
        _ct = _xwpf.getCTTbl();
        _parent = parent;

        _tblPr = _ct.getTblPr() != null ? new DOCXTblPr(_ct.getTblPr(), this) : null;
        _rows = getTableRowsFromXWPF();
    }

    @Override
    public CTTbl getCT() {
        return _ct;
    }

    @Override
    public Object accept(IDOCXVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public XWPFTable getXWPF() {
        return _xwpf;
    }

    @Override
    public AbstractBody getParent() {
        return _parent;
    }

    public DOCXTblPr getTblPr() {
        return getTblPr(false);
    }

    public DOCXTblPr getTblPr(boolean create) {
        if (_tblPr == null && create) {
            _tblPr =  new DOCXTblPr(_ct.addNewTblPr(), this);
        }
        return _tblPr;
    }

    /**
     * The argument must not be null, because its element is read at once. The wrapper stored
     * afterwards is a new one, not the object passed in.
     */
    public void setTblPr(DOCXTblPr tblPr) {
        _tblPr = tblPr;
        _ct.setTblPr(_tblPr.getCT());
        // The table holds a copy of that element, so the wrapper kept is one of the copy.
        _tblPr = new DOCXTblPr(_ct.getTblPr(), this);

        if (!equals(_tblPr.getParent())) {
            _tblPr.setParent(this);
        }
    }

    public boolean isSetTblPr() {
        return _tblPr != null;
    }

    public List<DOCXTr> getTableRows() {
        return _rows;
    }

    /**
     * Any out-of-range position, including a negative one, returns null instead of throwing.
     */
    public DOCXTr getTableRow(int pos) {
        return (0 <= pos && pos < _rows.size()) ? _rows.get(pos) : null;
    }

    public DOCXTr createTableRow() {
        DOCXTr row = new DOCXTr(_xwpf.createRow(), this);
        _rows.add(row);
        return row;
    }

    /**
     * Returns null when there is no grid or it has no columns. Otherwise it returns an array with
     * one slot per gridCol, and a slot stays null if its w is not a BigInteger. For example, grid
     * widths 2000 and 3000 give {2000.0, 3000.0}.
     */
    public Double[] getWidths() {
        CTTblGrid tblGrid = _ct.getTblGrid();
        if (tblGrid != null) {
            int n = tblGrid.sizeOfGridColArray();
            if (n != 0) {
                Double[] widths = new Double[n];
                for (int i = 0; i < n; i++) {
                    CTTblGridCol tblGridCol = tblGrid.getGridColArray(i);
                    if (tblGridCol != null) {
                        Object w = tblGridCol.getW();
                        if (Util.isTypeSupported(log, w, BigInteger.class, "CTTblGridCol.getW")) {
                            BigInteger bigW = (BigInteger)w;
                            widths[i] = bigW.doubleValue();
                        }
                    }
                }
                return widths;
            }
        }
        return null;
    }

    /**
     * Overwrites existing columns by index and appends new ones. Columns beyond widths.length keep
     * their old widths, so a four-column grid given three widths still has four columns. Fractions
     * are truncated, and a null entry throws on unboxing.
     */
    public void setWidths(Double[] widths) {
        CTTblGrid tblGrid = _ct.getTblGrid();
        if (tblGrid == null) {
            tblGrid = _ct.addNewTblGrid();
        }

        int currentSize = tblGrid.sizeOfGridColArray();
        for (int i = 0; i < widths.length; i++) {
            CTTblGridCol tblGridCol = (i < currentSize) ? tblGrid.getGridColArray(i) : tblGrid.addNewGridCol();
            tblGridCol.setW(BigInteger.valueOf(widths[i].longValue()));
        }
    }

    private List<DOCXTr> getTableRowsFromXWPF() {
        return
                _xwpf.getRows()
                        .stream()
                        .map(x -> new DOCXTr(x, this))
                        .collect(Collectors.toList());
    }
}
