/*
 * Wraps one POI table cell with its CTTc element, the parent row wrapper and an optional
 * cell-properties wrapper. The properties wrapper is built at construction only when the XML
 * already holds tcPr. Paragraphs and nested tables are created through POI, and their new wrappers
 * are appended to the inherited body element list. getParagraph and getTable instead build a fresh
 * wrapper on every call.
 */
package io.obrifen.doc.io.schema.docx;

import java.util.Optional;

import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTc;

public class DOCXTc extends AbstractBody {
    private final XWPFTableCell _xwpf;
    private final CTTc _ct;
    private final DOCXTr _parent;
    private DOCXTcPr _tcPr;

    public DOCXTc(XWPFTableCell xwpfTableCell, DOCXTr parent) {
        super(xwpfTableCell);
        _xwpf = xwpfTableCell;
        _ct = _xwpf.getCTTc();
        _parent = parent;
        _tcPr = _ct.isSetTcPr() ? new DOCXTcPr(_ct.getTcPr(), this) : null;
    }

    @Override
    public CTTc getCT() {
        return _ct;
    }

    @Override
    public Object accept(IDOCXVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public XWPFTableCell getXWPF() {
        return _xwpf;
    }

    @Override
    public DOCXTr getParent() {
        return _parent;
    }

    public DOCXTcPr getTcPr() {
        return getTcPr(false);
    }

    /**
     * With create false this returns null whenever the cell has no tcPr; with create true it adds
     * an empty tcPr to the XML once and caches its wrapper.
     */
    public DOCXTcPr getTcPr(boolean create) {
        if (_tcPr == null && create) {
            _tcPr = new DOCXTcPr(_ct.addNewTcPr(), this);
        }
        return _tcPr;
    }

    public void setTcPr(DOCXTcPr tcPr) {
        _tcPr = tcPr;
        _ct.setTcPr(_tcPr.getCT());
        // The cell holds a copy of that element, so the wrapper kept is one of the copy.
        _tcPr = new DOCXTcPr(_ct.getTcPr(), this);
        if (!this.equals(_tcPr.getParent())) {
            _tcPr.setParent(this);
        }
    }

    public boolean isSetTcPr() {
        return _tcPr != null;
    }

    /**
     * A new DOCXP is made on every call, so two calls for the same pos give distinct wrappers;
     * null comes back when POI has no paragraph there.
     */
    public DOCXP getParagraph(int pos) {
        return Optional.ofNullable(
            _xwpf.getParagraphArray(pos)
        ).map(
            x -> new DOCXP(x, this)
        ).orElse(null);
    }

    @Override
    public DOCXP createParagraph() {
        DOCXP paragraph = new DOCXP(_xwpf.addParagraph(), this);
        _bodyElements.add(paragraph);
        return paragraph;
    }

    public DOCXTbl getTable(int pos) {
        return Optional.ofNullable(
            _xwpf.getTableArray(pos)
        ).map(
            x -> new DOCXTbl(x, this)
        ).orElse(null);
    }

    @Override
    public DOCXTbl createTable() {
        // The cursor sits at the cell's end token, so the new table goes in as the cell's last
        // child; disposing the cursor afterwards releases it.
        XmlCursor cursor = _ct.newCursor();
        cursor.toEndToken();
        XWPFTable xwpfTable = _xwpf.insertNewTbl(cursor);
        cursor.dispose();
        // POI still lists the default row whose XML insertNewTbl removed; drop the stale entry.
        xwpfTable.removeRow(0);
        DOCXTbl table = new DOCXTbl(xwpfTable, this);
        _bodyElements.add(table);
        return table;
    }
}
