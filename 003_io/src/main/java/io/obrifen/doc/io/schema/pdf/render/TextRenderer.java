package io.obrifen.doc.io.schema.pdf.render;

import io.obrifen.doc.io.schema.pdf.PDFText;
import io.obrifen.doc.io.schema.pdf.utils.DrawingUtil;

import java.awt.Color;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * The renderer to render the text into the paragraph.
 */
public class TextRenderer implements IRenderer {

    private final PDFText           _pdfText;
    private float          _fontSize;
    private final DocumentRenderer  _root;
    private final ParagraphRenderer _parent;
    private float          _y;
    private final float _leftX;
    private final float _width;

    /**
     * Initializes a text renderer.
     * @param pdfText the object which holds the text data
     * @param parent the object holding the sub-renderers
     * @param leftX the x coordinate of the renderer
     */
    public TextRenderer(PDFText pdfText, ParagraphRenderer parent,
                        float leftX) {
        _pdfText = pdfText;
        _root = parent.getRootRenderer();
        _parent = parent;
        _fontSize = _pdfText.getFontSize();
        // This is captured at construction, but the background and the underline read the parent's
        // cursor at render time. They drift apart if the cursor moves before render.
        _y = _parent.getCursorY();
        _leftX = leftX;
        _width = _pdfText.getWidth();
    }

    /**
     * Renders the text to the paragraph.
     */
    @Override
    public void render() {
        // The background is drawn first so the text paints over it.
        drawBGColor();
        drawText();
        drawStrikeThrough(); // Draws strike-through after the text so that it lies over the text.
        drawUnderline();
    }

    /**
     * Returns the root object.
     * @return the root object.
     */
    @Override
    public DocumentRenderer getRootRenderer() {
        return _root;
    }

    /**
     * Returns the PDPageContentStream of the renderer.
     * @return the PDPageContentStream.
     */
    @Override
    public PDPageContentStream getCS() {
        return _root.getCS();
    }

    /**
     * Returns the width of the renderer.
     * @return the width of the renderer.
     */
    public float getWidth(){
        return _width;
    }

    /**
     * Renders the text to the paragraph.
     */
    private void drawText() {
        try {
            PDPageContentStream cs = getCS();
            cs.beginText();
            cs.setNonStrokingColor(_pdfText.getColor());
            PDFont font = _pdfText.getFont();
            if (_pdfText.isSuperscript()) {
                // The fields are changed in place, so a second render call shrinks and shifts
                // again. Superscript gives 12pt text size 8, raised 4. Subscript gives size 8,
                // lowered 1.2.
                _fontSize *= 2.0f / 3.0f;
                _y += _pdfText.getFontSize() / 3.0f;
            } else if (_pdfText.isSubscript()) {
                _fontSize *= 2.0f / 3.0f;
                _y += _pdfText.getFontSize() / -10.0f;
            }
            // Use the null symbol if text is not def.
            String text = _pdfText.getText();
            if (!_pdfText.isNotDef()) {
                cs.setFont(font, _fontSize);
                cs.newLineAtOffset(_leftX, _y);
                cs.showText(text);
                cs.endText();
            } else {
                // The text object opened above must be closed before shapes are drawn.
                cs.endText();
                DrawingUtil.drawNotDef(cs, _leftX, _y, _width);
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to draw text", e);
        }
    }

    /**
     * Renders the background color.
     */
    private void drawBGColor() {
        Color bgColor = _pdfText.getBackgroundColor();
        if (bgColor != null) {
            float h = _pdfText.getFontSize();
            // This runs before drawText, so the height is the unscaled font size even for
            // superscript or subscript. The box starts 0.23 of that size below the cursor to cover
            // descenders.
            float y = _parent.getCursorY() - h * 0.23f; // Adjusts the vertical position.
            DrawingUtil.drawRect(getCS(), _leftX, y, _width, h, bgColor);
        }
    }

    /**
     * Renders the strike-through.
     */
    private void drawStrikeThrough() {
        if (_pdfText.isStrikethrough()) {
            // Calculates strikethrough endpoints and the line width by font size.
            float sx = _leftX;
            // This runs after drawText, so _y includes any superscript or subscript shift. The
            // width uses the reduced size: 1 unit at 12pt, about 0.67 after shrinking.
            float sy = _y + _pdfText.getFontSize() / 4.0f;
            float ex = _leftX + _width;
            float ey = sy;
            float w = _fontSize / 12.0f;
            DrawingUtil.drawLine(getCS(), sx, sy, ex, ey, w, _pdfText.getColor());
        }
    }

    /**
     * Renders the underline.
     */
    private void drawUnderline() {
        if (_pdfText.isUnderline()) {
            // Calculates underline endpoints and the line width by font size.
            float sx = _leftX;
            // The underline follows the line's cursor, not _y, so raised or lowered text keeps it
            // at line level.
            float sy = _parent.getCursorY() - _fontSize * 0.1f;
            float ex = _leftX + _width;
            float ey = sy;
            float w = _fontSize / 12.0f;
            DrawingUtil.drawLine(getCS(), sx, sy, ex, ey, w, _pdfText.getColor());
        }
    }

}
