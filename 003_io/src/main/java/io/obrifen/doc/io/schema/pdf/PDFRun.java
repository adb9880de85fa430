/*
 * Describes one character of styled text as a single drawable unit. It picks a PDFBox font for the
 * character from the style's family, bold and italic flags, and copies the colors and decorations.
 * It measures the rendered width once, when constructed. If the font cannot measure the text, the
 * run is flagged as not defined and given an estimated width.
 */
package io.obrifen.doc.io.schema.pdf;

import io.obrifen.doc.api.impl.node.style.TextStyle;
import io.obrifen.doc.io.schema.pdf.font.PdfFont;
import io.obrifen.doc.io.schema.pdf.utils.DataConvertUtil;
import io.obrifen.doc.io.schema.utils.UnitUtil;

import java.awt.Color;
import java.io.IOException;
import java.util.Objects;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PDFRun {

	private static final Logger log = LoggerFactory.getLogger(PDFRun.class);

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

	/**
	 * The width is computed last because the measurement reads the text, font, size and
	 * super/subscript flags assigned above it.
	 */
	public PDFRun(char text, TextStyle style, PdfFont pdfFont) {
		_text = processText(text);
		_font = pdfFont.getFont(style.getFontFamily(), text, style.isBold(), style.isItalic());
		// A missing text color falls back to black, while the background color stays null when the
		// style has none.
		_color = Objects.requireNonNullElse(io.obrifen.doc.api.impl.node.style.Color.toAwtColor(style.getColor()), Color.BLACK);
		_backgroundColor = io.obrifen.doc.api.impl.node.style.Color.toAwtColor(style.getBackgroundColor());
		_strikethrough = style.isStrikethrough();
		_underline = style.isUnderline();
		// The style's size is in pixels and is converted to points, the unit the width calculation
		// works in.
		_fontSize = (float) UnitUtil.pxToPt(style.getFontSize());
		_superscript = style.isSuperscript();
		_subscript = style.isSubscript();
		_width = getStringWidth();
	}

	private String processText(char text) {
		if (text == '\0') {
			return "";
		} else if (text == '\t') {
			// a tab is rendered as four spaces
			return "    ";
		} else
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

	public float getWidth() {
		return _width;
	}

	public boolean isSpace() {
		// True only for a single space; a tab run, stored as four spaces, and an empty run are not
		// spaces.
		return " ".equals(_text);
	}

	public boolean isNotDef() {
		return _notDef;
	}

	private float getStringWidth() {
		float fontSize = _fontSize;
		if (_subscript || _superscript) {
			// Superscript and subscript text is measured at the reduced size given by this ratio,
			// though getFontSize still reports the full size.
			fontSize *= DataConvertUtil.SUP_AND_SUB_FS_RATIO;
		}
		try {
			// PDFBox widths are in thousandths of the font size, so 500 units at 12 pt give 500 /
			// 1000 × 12 = 6.
			return _font.getStringWidth(_text) / 1000 * fontSize;
		} catch (IOException | IllegalArgumentException e) {
			log.error("{} not supported in font: {}", _text, _font.getName());
			// Text the font cannot measure is flagged here so callers can check isNotDef, and is
			// given a width in proportion to the font size.
			_notDef = true;
			return fontSize * DataConvertUtil.NOTDEF_FS_RATIO;
		}
	}

}
