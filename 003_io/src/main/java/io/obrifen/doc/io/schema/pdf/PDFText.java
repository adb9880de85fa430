/*
 * Measures a single character for PDF layout and holds its rendering attributes. The constructor
 * normalizes the character and asks PdfFont for a font that can encode it. It then copies colour
 * and decoration flags from the text style and computes the advance width last, because that step
 * reads the font, the size and the sub/superscript flags. A character the font cannot measure is
 * flagged rather than rejected.
 */
package io.obrifen.doc.io.schema.pdf;

import io.obrifen.doc.api.impl.node.style.TextStyle;
import io.obrifen.doc.io.schema.pdf.font.PdfFont;
import io.obrifen.doc.io.schema.pdf.utils.DataConvertUtil;
import io.obrifen.doc.io.schema.utils.UnitUtil;

import java.awt.Color;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A character of text in the PDF document.
 */
public class PDFText implements PDFInline {
    private static final Logger log = LoggerFactory.getLogger(PDFText.class);
    private final String _text;
    private final float _width;
    private final Color _color;
    private final Color _backgroundColor;
    private final PDFont _font;
    private final boolean _strikethrough;
    private final float _fontSize;
    private final boolean _underline;
    private final boolean _superscript;
    private final boolean _subscript;
    private boolean _notDef;

    public PDFText(char text, TextStyle style, PdfFont pdfFont) {
        this._text = processText(text);
        //get a font supporting the current char
        this._font = pdfFont.getFont(style.getFontFamily(), text, style.isBold(), style.isItalic());
        this._color = io.obrifen.doc.api.impl.node.style.Color.toAwtColor(style.getColor());
        this._backgroundColor = io.obrifen.doc.api.impl.node.style.Color.toAwtColor(style.getBackgroundColor());
        this._strikethrough = style.isStrikethrough();
        this._underline = style.isUnderline();
        this._fontSize = (float) UnitUtil.pxToPt(style.getFontSize());
        this._superscript = style.isSuperscript();
        this._subscript = style.isSubscript();
        this._width = getStringWidth();
    }

    /**
     * A NUL char becomes an empty string and a tab becomes four spaces. Because isSpace matches
     * only a single space, an expanded tab is not counted as a space.
     */
    private String processText(char text) {
        if (text == 0) {
            return "";
        }

        if (text == '\t') {
            return "    ";
        }

        return String.valueOf(text);
    }

    public String getText() {
        return _text;
    }

    public Color getColor() {
        return _color;
    }

    public Color getBackgroundColor() {
        return _backgroundColor;
    }

    public PDFont getFont() {
        return _font;
    }

    public boolean isStrikethrough() {
        return _strikethrough;
    }

    public float getFontSize() {
        return _fontSize;
    }

    public boolean isUnderline() {
        return _underline;
    }

    public boolean isSuperscript() {
        return _superscript;
    }

    public boolean isSubscript() {
        return _subscript;
    }

    @Override
    public float getWidth() {
        return _width;
    }

    @Override
    public boolean isSpace() {
        return " ".equals(_text);
    }

    public boolean isNotDef() {
        return _notDef;
    }

    private float getStringWidth() {
        float fontSize = _fontSize;
        // Sub- and superscript text is measured at the font size scaled by a fixed ratio.
        if (_subscript || _superscript) {
            fontSize = fontSize * DataConvertUtil.SUP_AND_SUB_FS_RATIO;
        }
        try {
            float width = _font.getStringWidth(_text);
            // PDFBox widths are in thousandths of an em, so dividing by 1000 and multiplying by
            // the point size gives points; e.g. 500 units at 12 pt is 6 pt.
            return width / 1000 * fontSize;
        } catch (IOException | IllegalArgumentException e) {
            log.error("{} not supported in font: {}", _text, _font.getName());
            //mark the character as not supported by the font
            _notDef = true;
            return fontSize * DataConvertUtil.NOTDEF_FS_RATIO;
        }
    }
}
