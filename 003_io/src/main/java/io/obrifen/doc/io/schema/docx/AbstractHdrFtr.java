/*
 * Shared base for header and footer wrappers that keeps the POI header or footer and its XML
 * element. New paragraphs and tables are created through POI and also appended to the inherited
 * body-element list.
 */
package io.obrifen.doc.io.schema.docx;

import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHdrFtr;

/**
 * An abstract wrapper of footer/header content container.
 *
 */
public abstract class AbstractHdrFtr extends AbstractBody {
    private final CTHdrFtr _ct;
    private final XWPFHeaderFooter _xwpf;

    public AbstractHdrFtr(XWPFHeaderFooter xwpfHeaderFooter) {
        super(xwpfHeaderFooter);
        _xwpf = xwpfHeaderFooter;
        _ct = xwpfHeaderFooter._getHdrFtr();
    }

    @Override
    public CTHdrFtr getCT() {
        return _ct;
    }

    @Override
    public IXWPFElement getParent() {
        return null;
    }

    @Override
    public DOCXP createParagraph() {
        DOCXP paragraph = new DOCXP(_xwpf.createParagraph(), this);
        // The list must be updated here because AbstractBody fills it once in its constructor and
        // never re-reads POI.
        _bodyElements.add(paragraph);
        return paragraph;
    }

    @Override
    public DOCXTbl createTable() {
        DOCXTbl table = new DOCXTbl(_xwpf.createTable(0, 0), this);
        _bodyElements.add(table);
        return table;
    }
}
