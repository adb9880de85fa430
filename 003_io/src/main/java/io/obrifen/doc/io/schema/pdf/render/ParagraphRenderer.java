/*
 * Breaks a paragraph's text into lines and draws them into a container. Layout first cuts each
 * text node into items: runs of whitespace and unbreakable words, with non-Latin characters
 * standing apart so a line can break between them. It then fills lines from left to right, moving
 * a word to a new line when it doesn't fit and splitting a word only when it is wider than a line.
 * render walks those lines and asks the container for room before each one. It then aligns the
 * line and hands each run to RunRenderer at its x.
 */
package io.obrifen.doc.io.schema.pdf.render;

import io.obrifen.doc.api.impl.node.TextNode;
import io.obrifen.doc.api.impl.node.style.ParagraphStyle;
import io.obrifen.doc.api.impl.node.style.TextStyle;
import io.obrifen.doc.io.schema.pdf.PDFInlineItem;
import io.obrifen.doc.io.schema.pdf.PDFInlineSpaces;
import io.obrifen.doc.io.schema.pdf.PDFInlineTexts;
import io.obrifen.doc.io.schema.pdf.PDFLine;
import io.obrifen.doc.io.schema.pdf.PDFParagraph;
import io.obrifen.doc.io.schema.pdf.PDFRun;
import io.obrifen.doc.io.schema.pdf.utils.DataConvertUtil;

import java.io.IOException;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.pdmodel.PDPageContentStream;

public class ParagraphRenderer implements IBlockRenderer {
    private final PDFParagraph _pdfPara;
    private final DocumentRenderer _root;
    private final IContainerRenderer _parent;

    /**
     * Items from every text node laid out so far; they are kept across calls to
     * convertTextNodesToLines, so each call adds to them.
     */
    private final Deque<PDFInlineItem> _lineItems = new LinkedList<>();
    private Deque<PDFLine> _lines;

    /**
     * Layout scratch state shared with shiftToNewLine: the line being filled and the x where the
     * next item would start.
     */
    private PDFLine _curLine;
    private float _curX;

    private final float _leftX, _rightX, _width;

    /**
     * Characters outside these blocks become separate items, which gives a line places to break
     * inside text that has no spaces.
     */
    private static final Set<Character.UnicodeBlock> _latin =
            Set.of(Character.UnicodeBlock.BASIC_LATIN,
                    Character.UnicodeBlock.LATIN_1_SUPPLEMENT,
                    Character.UnicodeBlock.LATIN_EXTENDED_A,
                    Character.UnicodeBlock.LATIN_EXTENDED_B,
                    Character.UnicodeBlock.LATIN_EXTENDED_ADDITIONAL);

    public ParagraphRenderer(PDFParagraph pdfParagraph, IContainerRenderer parent,
                             float leftX, float rightX) {
        _pdfPara = pdfParagraph;
        _root = parent.getRootRenderer();
        _parent = parent;
        _leftX = leftX;
        _rightX = rightX;
        _width = _rightX - _leftX;
    }

    @Override
    public void render() throws IOException {
        Deque<PDFLine> lines = convertTextNodesToLines();
        for (PDFLine line: lines) {
            float h = line.getHeight(), w = line.getWidth(), x = line.getLeftX();

            // Asks for the line height plus a fifth, so the line and some room below it must fit
            // above the container's bottom; the body container then starts a new page and resets
            // the cursor.
            if (_parent.isExceedY(h * 1.2f))
                _parent.handleExceedY(); // exceed bottom margin

            // The cursor moves down before drawing, so RunRenderer places this line's runs at the
            // cursor's new value.
            _parent.decreaseCursorY(h);

            List<PDFRun> runs = line.getRuns();
            float widthExceptSuffixSpaces = line.getWidthExceptSuffixSpaces();
            float justifySpaceWidth = 0;

            ParagraphStyle.Align align = _pdfPara.getAlign();
            switch (align) {
                case RIGHT:
                    x += w - widthExceptSuffixSpaces;
                    break;
                case CENTER:
                    x += (w - widthExceptSuffixSpaces) / 2f;
                    break;
                case JUSTIFY:
                    // Spreads the room not taken by non-space runs over the spaces before the
                    // trailing ones: width 400, non-space width 340 and 3 such spaces give 20 per
                    // space.
                    justifySpaceWidth = (w - line.getNonSpaceWidth()) / line.getNonSuffixSpacesCount();
                    break;
            }

            for (PDFRun run : runs) {
                new RunRenderer(run, this, x).render();
                // On every line except the paragraph's last, which keeps natural widths, a space
                // run moves x by the justify width; the run itself is still drawn at the old x.
                if (ParagraphStyle.Align.JUSTIFY.equals(align) &&
                        run.isSpace() && !line.equals(lines.getLast()))
                    x += justifySpaceWidth; // only add widths of spaces _separating_ words
                else
                    x += run.getWidth();
            }

            _parent.decreaseCursorY(h * DataConvertUtil.TEXT_AFTER_SPACING + line.getLeading());
        }
    }


    /**
     * The height that {@link #render()} moves the cursor down by, for a paragraph laid out in this
     * renderer's width. Lays the paragraph out, so call it on a renderer that will not render.
     */
    public float getHeight() {
        float height = 0;
        for (PDFLine line : convertTextNodesToLines())
            height += line.getHeight() * 1.2f + line.getLeading();
        return height;
    }

    @Override
    public DocumentRenderer getRootRenderer() {
        return _root;
    }

    @Override
    public PDPageContentStream getCS() {
        return _root.getCS();
    }

    public float getCursorY() {
        return _parent.getCursorY();
    }

    @Override
    public float getLeftX() {
        return _leftX;
    }

    @Override
    public float getRightX() {
        return _rightX;
    }

    @Override
    public float getWidth() {
        return _width;
    }


    private Deque<PDFLine> convertTextNodesToLines() {
        // Each text node runs the whole layout again: its items are appended, then _lines is
        // rebuilt from a fresh line over all items so far, so the lines returned come from the
        // last pass.
        for (TextNode textNode: _pdfPara.getTextNodes()) {
            TextStyle style = textNode.getStyle();
            String text = textNode.getText();

            Deque<PDFInlineItem> newLineItems = new LinkedList<>();
            if (text == null || text.isEmpty()) {
                // An empty or null text still yields one run in the node's style, so the node
                // keeps a place among the items.
                newLineItems.add(new PDFInlineTexts(new PDFRun('\0', style, _root.getFont())));
            } else {
                PDFInlineTexts txs = new PDFInlineTexts();
                PDFInlineSpaces sps = new PDFInlineSpaces();
                // The first character decides whether the first item is spaces or text; after
                // that, a new item opens at every switch between whitespace and non-whitespace.
                boolean isSpace = Character.isWhitespace(text.charAt(0));

                for (char c : text.toCharArray()) {
                    PDFRun run = new PDFRun(c, style, _root.getFont());
                    if (Character.isWhitespace(c) == isSpace) {
                        if (isSpace)
                            sps.addRun(run);
                        else {
                            // Trace of "ab 中文": [ab], [ ], [中], [文]; a non-Latin character met
                            // while building text closes the item in progress and opens its own.
                            if (!isLatin(c)) { // seperate non-Latin chars
                                newLineItems.add(txs);
                                txs = new PDFInlineTexts();
                            }
                            txs.addRun(run);
                        }
                    } else {
                        if (isSpace) {
                            newLineItems.add(sps);
                            sps = new PDFInlineSpaces();
                        } else {
                            newLineItems.add(txs);
                            txs = new PDFInlineTexts();
                        }
                        isSpace = !isSpace;
                        if (isSpace) sps.addRun(run);
                        else txs.addRun(run);
                    }
                }
                if (isSpace)
                    newLineItems.add(sps);
                else
                    newLineItems.add(txs);
            }

            // merge prev and curr, for example, aaaXXXX + XXZZZ -> aaaXXXXXXZZZ
            if (!_lineItems.isEmpty() && !newLineItems.isEmpty()) {
                PDFInlineItem oldLast = _lineItems.getLast(), newFirst = newLineItems.getFirst();
                // Joining only items of the same kind keeps a word cut by a style change
                // unbreakable and keeps a run of spaces as one item.
                if (oldLast.getClass().equals(newFirst.getClass())) {
                    oldLast.addRuns(newFirst.getRuns());
                    newLineItems.removeFirst();
                }
            }

            _lineItems.addAll(newLineItems);

            _lines = new LinkedList<>();
            // Every line, later ones too, starts at the left edge plus the paragraph's indent.
            _curLine = new PDFLine(_leftX + _pdfPara.getIndent(), _rightX, _pdfPara.getLineHeight());
            _curX = _curLine.getLeftX();

            for (PDFInlineItem item: _lineItems) {
                if (item instanceof PDFInlineTexts) {
                    // inlineTexts is not allowed to be partitioned between multiple lines. A copy,
                    // so that splitting a word wider than a line leaves the item whole for the
                    // next pass.
                    PDFInlineTexts inlineTexts = new PDFInlineTexts(item.getRuns());
                    // Trace with a line width of 100 and a word of five runs 30 wide: a new line
                    // takes runs 0 to 2 (90) and stops at run 3, where x would reach 120; the
                    // remaining 60 fit a full line, so the loop ends and the check below moves
                    // them to the next line.
                    while (inlineTexts.getRuns().size() > 1 && inlineTexts.getWidth() > _curLine.getWidth()) {
                        // Starts a fresh line and moves onto it the leading runs that fit (at least
                        // one, even if wider than the line), keeping the remainder. This repeats
                        // until the remainder fits a full line or is a single run.
                        shiftToNewLine();
                        // If inlineTexts still doesn't fit into _curLine by itself,
                        // then split it into per-run texts...
                        List<PDFRun> runs = inlineTexts.getRuns();
                        for (int i = 0, m = runs.size(); i < m; ++i) {
                            PDFRun run = runs.get(i);
                            float w = run.getWidth();
                            // Because && binds first, the split falls at the first run after run 0
                            // that would pass the right edge, or at the last run; runs 0 to i-1
                            // move, and _curX already holds their width.
                            if (i > 0 && (_curX + w) > _curLine.getRightX() || i == m - 1) {
                                // split
                                PDFInlineTexts newInlineTexts = new PDFInlineTexts();
                                for (int k = 0; k < i; ++k)
                                    newInlineTexts.addRun(runs.get(k));
                                for (int k = 0; k < i; ++k)
                                    inlineTexts.removeRun(0);
                                _curLine.addRuns(newInlineTexts);
                                break;
                            } else
                                _curX += w;
                        }
                    }
                    // Measured against what is left of the current line; a word that fits stays on
                    // it.
                    if ((_curX + inlineTexts.getWidth()) > _curLine.getRightX()) // no more room in _curLine
                        shiftToNewLine();
                    _curLine.addRuns(inlineTexts);
                    _curX += inlineTexts.getWidth();
                } else if (item instanceof PDFInlineSpaces) {
                    // Spaces are added without a width check and never start a line, so a line can
                    // end in spaces past its right edge; render's alignment leaves those trailing
                    // spaces out.
                    PDFInlineSpaces inlineSpaces = (PDFInlineSpaces) item;
                    _curLine.addRuns(inlineSpaces);
                    _curX += inlineSpaces.getWidth();
                }
            }
            _lines.addLast(_curLine);
        }

        return _lines;
    }

    private void shiftToNewLine() {
        // A paragraph whose first word is wider than a line has nothing on the line yet.
        if (!_curLine.getRuns().isEmpty())
            _lines.addLast(_curLine);
        _curLine = new PDFLine(_leftX + _pdfPara.getIndent(), _rightX, _pdfPara.getLineHeight());
        _curX = _curLine.getLeftX();
    }

    private static boolean isLatin(char c) {
        return _latin.contains(Character.UnicodeBlock.of(c));
    }
}
