/*
 * Lays out the blocks of one header or footer inside a fixed rectangle of the current page. It
 * works top-down from the rectangle's top with a cursor of its own and draws through the
 * document's current content stream. It never starts a page, because handleExceedY does nothing,
 * so a block that runs past the rectangle's bottom keeps drawing below it.
 */
package io.obrifen.doc.io.schema.pdf.render;

import io.obrifen.doc.io.schema.pdf.PDFBlock;
import io.obrifen.doc.io.schema.pdf.PDFHeaderFooter;
import io.obrifen.doc.io.schema.pdf.PDFParagraph;
import io.obrifen.doc.io.schema.pdf.PDFTable;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class HeaderFooterRenderer implements IContainerRenderer {
    private final PDFHeaderFooter _pdfHdrFtr;
    private final DocumentRenderer _root;
    private final PDRectangle _rect;
    private float _cursorY;

    public HeaderFooterRenderer(PDFHeaderFooter pdfHdrFtr, IRenderer parent, PDRectangle rect) {
        _pdfHdrFtr = pdfHdrFtr;
        // Only the root is kept; getCS goes through it, so drawing lands on whichever page is
        // current.
        _root = parent.getRootRenderer();
        _rect = rect;
        _cursorY = rect.getUpperRightY(); // start from top of the header/footer area
    }

    @Override
    public void render() throws IOException {
        if (_pdfHdrFtr == null) // the section has no header or footer for this page type
            return;
        float l = _rect.getLowerLeftX(), r = _rect.getUpperRightX();
        for (PDFBlock pdfBlock: _pdfHdrFtr.getBlocks())
            if (pdfBlock instanceof PDFParagraph) {
                new ParagraphRenderer((PDFParagraph) pdfBlock, this, l, r).render();
            } else if (pdfBlock instanceof PDFTable) {
                new TableRenderer((PDFTable) pdfBlock, this, l, r).render();
            }
    }

    @Override
    public PDRectangle getRect() {
        return _rect;
    }

    @Override
    public float getCursorY() {
        return _cursorY;
    }

    @Override
    public void decreaseCursorY(float offset) {
        _cursorY -= offset;
    }

    @Override
    public boolean isExceedY(float offset) {
        // Same test as the body, but against this rectangle's bottom instead of the bottom margin.
        return (_cursorY - offset) < getRect().getLowerLeftY();
    }

    @Override
    public void handleExceedY() {
    }

    @Override
    public DocumentRenderer getRootRenderer() {
        return _root;
    }

    @Override
    public PDPageContentStream getCS() {
        return _root.getCS();
    }
}
