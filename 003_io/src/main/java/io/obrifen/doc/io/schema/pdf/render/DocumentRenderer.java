/*
 * Turns a PDFDocument into a PDFBox document, one page at a time. render walks the sections in
 * order, and each section starts a fresh page with that section's size and margins. Each paragraph
 * or table block goes to its renderer with the left and right edges of the content area. Those
 * renderers draw into the current page's content stream and move the shared vertical cursor down.
 * When a line would cross the bottom margin they call handleExceedY, which opens the next page
 * with its header and footer. render must run before save.
 */
package io.obrifen.doc.io.schema.pdf.render;

import io.obrifen.doc.api.impl.node.PageType;
import io.obrifen.doc.io.schema.pdf.PDFBlock;
import io.obrifen.doc.io.schema.pdf.PDFDocument;
import io.obrifen.doc.io.schema.pdf.PDFParagraph;
import io.obrifen.doc.io.schema.pdf.PDFSection;
import io.obrifen.doc.io.schema.pdf.PDFTable;
import io.obrifen.doc.io.schema.pdf.font.PdfFont;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class DocumentRenderer implements IContainerRenderer {
    private final PDFDocument _pdfDocument;
    private final PDDocument _document;
    private final PdfFont _font;

    /**
     * Stream of the current page; it is replaced on every new page, so code that draws must fetch
     * it through getCS each time.
     */
    private PDPageContentStream _cs;
    /**
     * Body cursor in PDF space, where y grows upward from the page bottom, so moving down the page
     * subtracts.
     */
    private float _cursorY;

    private PDFSection _curSection;
    private PDRectangle _curPgRect;
    private PDRectangle _curDocRect;
    private PDRectangle _curHdrRect;
    private PDRectangle _curFtrRect;
    /**
     * _curPgNum counts pages across the whole document and is never reset; _curSectPgNum restarts
     * at each section and selects the first-page header and footer.
     */
    private int _curPgNum;
    private int _curSectPgNum;

    public DocumentRenderer(PDFDocument pdfDocument) {
        _pdfDocument = pdfDocument;
        _document = new PDDocument();
        // One font object for the whole document, given to the runs ParagraphRenderer creates
        // through getFont.
        _font = new PdfFont(_document);
    }

    /**
     * Closes the PDDocument after writing, also when writing fails, so this renderer cannot save
     * or render again afterwards.
     */
    public void save(OutputStream os) throws IOException {
        try {
            _document.save(os);
        } finally {
            _document.close();
        }
    }

    @Override
    public void render() throws IOException {
        try {
            for (PDFSection pdfSect: _pdfDocument.getSections()) {
                newPage(pdfSect);

                float l = _curDocRect.getLowerLeftX(), r = _curDocRect.getUpperRightX();
                for (PDFBlock pdfBlock: pdfSect.getBlocks()) {
                    if (pdfBlock instanceof PDFParagraph) {
                        new ParagraphRenderer((PDFParagraph) pdfBlock, this, l, r).render();
                    } else if (pdfBlock instanceof PDFTable) {
                        new TableRenderer((PDFTable) pdfBlock, this, l, r).render();
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // A failed render is never saved, so the page's stream and the document are closed
            // here.
            if (_cs != null)
                _cs.close();
            _document.close();
            throw e;
        }
        // newPage only closes the stream it replaces, so the last page's stream is closed here
        // once all sections are drawn.
        _cs.close();
    }

    @Override
    public DocumentRenderer getRootRenderer() {
        return this;
    }

    @Override
    public PDPageContentStream getCS() {
        return _cs;
    }

    @Override
    public PDRectangle getRect() {
        return _curPgRect;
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
        // True when moving down by offset would put the cursor below the bottom margin; cursor
        // 100, margin edge 72 and offset 30 give 70 < 72, so true.
        return (_cursorY - offset) < _curDocRect.getLowerLeftY();
    }

    @Override
    public void handleExceedY() throws IOException {
        newPage();
    }

    private void newPage(PDFSection pdfSection) throws IOException {
        _curSection = pdfSection;
        float pgW = _curSection.getPageWidth(), pgH = _curSection.getPageHeight();
        float mT = _curSection.getMarginTop(), mB = _curSection.getMarginBottom(),
                mL = _curSection.getMarginLeft(), mR = _curSection.getMarginRight();

        _curSectPgNum = 0;
        _curPgRect = new PDRectangle(0, 0, pgW, pgH);
        // Content area inside the margins, as PDRectangle(x, y, width, height) from the lower
        // left; a 612 x 792 page with margins of 72 gives (72, 72, 468, 648).
        _curDocRect = new PDRectangle(mL, mB, pgW - mL - mR, pgH - mT - mB);

        float docW = _curDocRect.getWidth(),
                docLLX = _curDocRect.getLowerLeftX(), docURY = _curDocRect.getUpperRightY();
        // The header spans the top margin above the content area and the footer spans the bottom
        // margin, both as wide as the content: (72, 720, 468, 72) and (72, 0, 468, 72) for the
        // page above.
        _curHdrRect = new PDRectangle(docLLX, docURY, docW, mT);
        _curFtrRect = new PDRectangle(docLLX, 0, docW, mB);

        newPage();
    }

    private void newPage() throws IOException {
        if (_cs != null)
            _cs.close();

        ++_curPgNum;
        ++_curSectPgNum;

        PDPage curPage = new PDPage(_curPgRect);
        _document.addPage(curPage);
        _cs = new PDPageContentStream(_document, curPage);
        // The body starts at the top of the content area; headers and footers keep their own
        // cursors, so drawing them below leaves this value as it is.
        _cursorY = _curDocRect.getUpperRightY();
        // A section starting on document page 4 with a title page gives FIRST; page 5 gives
        // DEFAULT; page 6 gives EVEN when even and odd headers are on.
        PageType pageType = (_curSectPgNum == 1 && _curSection.isTitlePg()) ? PageType.FIRST :
                (_pdfDocument.isEvenAndOddHeaders() && (_curPgNum %2 == 0)) ? PageType.EVEN :
                        PageType.DEFAULT;
        // Runs after _cs is assigned, because HeaderFooterRenderer draws through this renderer's
        // getCS.
        new HeaderFooterRenderer(_curSection.getHeader(pageType), this,
                _curHdrRect).render();
        new HeaderFooterRenderer(_curSection.getFooter(pageType), this,
                _curFtrRect).render();
    }

    public PdfFont getFont() {
        return _font;
    }
}
