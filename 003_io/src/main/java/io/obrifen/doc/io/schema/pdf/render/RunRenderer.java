/*
 * Draws one run of a line at a given x. It paints the background, then the text or a box for a
 * glyph the font lacks, then strikethrough and underline, so the text lies on top of its
 * background. The y comes from the paragraph's cursor when the renderer is built, which
 * ParagraphRenderer does after moving the cursor down by the line height. drawText changes
 * _fontSize and _y for superscript and subscript, and later steps read the changed fields, so the
 * order in render matters.
 */
package io.obrifen.doc.io.schema.pdf.render;

import io.obrifen.doc.io.schema.pdf.PDFRun;
import io.obrifen.doc.io.schema.pdf.utils.DataConvertUtil;
import io.obrifen.doc.io.schema.pdf.utils.DrawingUtil;

import java.awt.Color;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;

public class RunRenderer implements IRenderer {
    private final PDFRun _run;
    /**
     * Starts as the run's size; drawText scales it for superscript and subscript.
     */
    private float _fontSize;

    private final DocumentRenderer _root;
    private final ParagraphRenderer _parent;
    private float _y;
    private final float _leftX;
    private final float _width;

    public RunRenderer(PDFRun run, ParagraphRenderer parent, float leftX) {
        _run = run;
        _root = parent.getRootRenderer();
        _parent = parent;
        _fontSize = _run.getFontSize();
        _y = _parent.getCursorY();
        _leftX = leftX;
        _width = _run.getWidth();
    }

    @Override
    public void render() throws IOException {
        drawBGColor();
        drawText();
        drawStrikeThrough();
        drawUnderline();
    }

    @Override
    public DocumentRenderer getRootRenderer() {
        return _root;
    }

    @Override
    public PDPageContentStream getCS() {
        return _root.getCS();
    }

    public float getWidth() {
        return _width;
    }


    private void drawText() throws IOException {
        PDPageContentStream cs = getCS();
        cs.beginText();
        cs.setNonStrokingColor(_run.getColor());
        PDFont font = _run.getFont();
        if (_run.isSuperscript()) {
            _fontSize *= DataConvertUtil.SUP_AND_SUB_FS_RATIO;
            // Scales the size and moves _y by the unscaled size over a ratio; strikethrough later
            // uses this moved _y, and underline uses the scaled _fontSize.
            _y += _run.getFontSize() / DataConvertUtil.SUP_OFFSET_FS_RATIO;
        } else if (_run.isSubscript()) {
            _fontSize *= DataConvertUtil.SUP_AND_SUB_FS_RATIO;
            _y += _run.getFontSize() / DataConvertUtil.SUB_OFFSET_FS_RATIO;
        }

        String text = _run.getText();
        if (!_run.isNotDef()) { // draw text
            cs.setFont(font, _fontSize);
            cs.newLineAtOffset(_leftX, _y);
            cs.showText(text);
            cs.endText();
        } else { // draw a box for a glyph the font doesn't define
            // The text object begun above has to be ended before the box is drawn as a shape.
            cs.endText();
            DrawingUtil.drawNotDef(cs, _leftX, _y, _width);
        }
    }

    private void drawBGColor() throws IOException {
        Color bgColor = _run.getBackgroundColor();
        if (bgColor != null) {
            // Uses the unscaled size and the cursor y rather than _y, so the background stays in
            // place for superscript and subscript runs.
            float h = _run.getFontSize(), y = (_parent.getCursorY()) - h * DataConvertUtil.TEXT_BG_COLOR_OFFSET;
            DrawingUtil.drawRect(getCS(), _leftX, y, _width, h, bgColor);
        }
    }

    private void drawStrikeThrough() throws IOException {
        if (_run.isStrikethrough()) {
            float sx = _leftX, sy = _y + _run.getFontSize() / DataConvertUtil.ST_OFFSET_FS_RATIO, ex = _leftX + _width, ey = sy;
            float w = _fontSize / DataConvertUtil.ST_WIDTH_FS_RATIO;
            DrawingUtil.drawLine(getCS(), sx, sy, ex, ey, w, _run.getColor());
        }
    }

    private void drawUnderline() throws IOException {
        if (_run.isUnderline()) {
            // Placed from the cursor rather than _y, with the gap and thickness both following the
            // scaled size.
            float sx = _leftX, sy = (_parent.getCursorY()) - _fontSize * DataConvertUtil.U_AFTER_SPACING,
                    ex = _leftX + _width, ey = sy;
            float w = _fontSize / DataConvertUtil.U_WIDTH_FS_RATIO;
            DrawingUtil.drawLine(getCS(), sx, sy, ex, ey, w, _run.getColor());
        }
    }
}
