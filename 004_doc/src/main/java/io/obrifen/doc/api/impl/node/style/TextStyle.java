package io.obrifen.doc.api.impl.node.style;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The immutable style of a text node. Font sizes are in px. Null properties are left out of the
 * JSON; a property missing from the JSON takes the value of {@link #DEFAULT}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TextStyle extends AbstractDocumentNodeStyle {

	private static final Color DEFAULT_COLOR = Color.decode("#000000");
	private static final double DEFAULT_FONT_SIZE = 12;

	private final boolean _bold;
	private final boolean _italic;
	private final boolean _underline;
	private final boolean _strikethrough;
	private final boolean _subscript;
	private final boolean _superscript;
	private final Color _color;
	private final Color _backgroundColor;
	private final String _fontFamily;
	private final double _fontSize;

	/**
	 * No flag set, black text, no background colour, no font family and a font size of 12px.
	 */
	public static final TextStyle DEFAULT = new TextStyle.Builder().build();

	/**
	 * Builds a {@link TextStyle}; properties never set take the value of {@link TextStyle#DEFAULT}.
	 */
	public static class Builder {

		private Boolean _bold;
		private Boolean _italic;
		private Boolean _underline;
		private Boolean _strikethrough;
		private Boolean _subscript;
		private Boolean _superscript;
		private Color _color;
		private Color _backgroundColor;
		private String _fontFamily;
		private Double _fontSize;

		/**
		 * Starts from {@link TextStyle#DEFAULT}.
		 */
		public Builder() {
		}

		Builder(TextStyle style) {
			_bold = style._bold;
			_italic = style._italic;
			_underline = style._underline;
			_strikethrough = style._strikethrough;
			_subscript = style._subscript;
			_superscript = style._superscript;
			_color = style._color;
			_backgroundColor = style._backgroundColor;
			_fontFamily = style._fontFamily;
			_fontSize = style._fontSize;
		}

		public Builder setBold(boolean bold) {
			_bold = bold;
			return this;
		}

		public Builder setItalic(boolean italic) {
			_italic = italic;
			return this;
		}

		public Builder setUnderline(boolean underline) {
			_underline = underline;
			return this;
		}

		public Builder setStrikethrough(boolean strikethrough) {
			_strikethrough = strikethrough;
			return this;
		}

		public Builder setSubscript(boolean subscript) {
			_subscript = subscript;
			return this;
		}

		public Builder setSuperscript(boolean superscript) {
			_superscript = superscript;
			return this;
		}

		/**
		 * @param color the text colour; null takes the default colour
		 */
		public Builder setColor(Color color) {
			_color = color;
			return this;
		}

		/**
		 * @param backgroundColor the background colour, or null for none
		 */
		public Builder setBackgroundColor(Color backgroundColor) {
			_backgroundColor = backgroundColor;
			return this;
		}

		/**
		 * @param fontFamily the font family, or null for the default font
		 */
		public Builder setFontFamily(String fontFamily) {
			_fontFamily = fontFamily;
			return this;
		}

		/**
		 * @param fontSize the font size in px
		 */
		public Builder setFontSize(double fontSize) {
			_fontSize = fontSize;
			return this;
		}

		public TextStyle build() {
			return new TextStyle(_bold, _italic, _underline, _strikethrough, _subscript, _superscript,
					_color, _backgroundColor, _fontFamily, _fontSize);
		}
	}

	/**
	 * A null argument, including a property absent from JSON, takes the default value.
	 */
	@JsonCreator
	private TextStyle(@JsonProperty("bold") Boolean bold,
			@JsonProperty("italic") Boolean italic,
			@JsonProperty("underline") Boolean underline,
			@JsonProperty("strikethrough") Boolean strikethrough,
			@JsonProperty("subscript") Boolean subscript,
			@JsonProperty("superscript") Boolean superscript,
			@JsonProperty("color") Color color,
			@JsonProperty("backgroundColor") Color backgroundColor,
			@JsonProperty("fontFamily") String fontFamily,
			@JsonProperty("fontSize") Double fontSize) {
		_bold = bold != null && bold;
		_italic = italic != null && italic;
		_underline = underline != null && underline;
		_strikethrough = strikethrough != null && strikethrough;
		_subscript = subscript != null && subscript;
		_superscript = superscript != null && superscript;
		_color = color == null ? DEFAULT_COLOR : color;
		_backgroundColor = backgroundColor;
		_fontFamily = fontFamily;
		_fontSize = fontSize == null ? DEFAULT_FONT_SIZE : fontSize;
	}

	public boolean isBold() {
		return _bold;
	}

	public TextStyle withBold(boolean bold) {
		return new TextStyle.Builder(this).setBold(bold).build();
	}

	public boolean isItalic() {
		return _italic;
	}

	public TextStyle withItalic(boolean italic) {
		return new TextStyle.Builder(this).setItalic(italic).build();
	}

	public boolean isUnderline() {
		return _underline;
	}

	public TextStyle withUnderline(boolean underline) {
		return new TextStyle.Builder(this).setUnderline(underline).build();
	}

	public boolean isStrikethrough() {
		return _strikethrough;
	}

	public TextStyle withStrikethrough(boolean strikethrough) {
		return new TextStyle.Builder(this).setStrikethrough(strikethrough).build();
	}

	public boolean isSubscript() {
		return _subscript;
	}

	public TextStyle withSubscript(boolean subscript) {
		return new TextStyle.Builder(this).setSubscript(subscript).build();
	}

	public boolean isSuperscript() {
		return _superscript;
	}

	public TextStyle withSuperscript(boolean superscript) {
		return new TextStyle.Builder(this).setSuperscript(superscript).build();
	}

	/**
	 * @return the text colour, never null
	 */
	public Color getColor() {
		return _color;
	}

	/**
	 * @param color the text colour; null takes the default colour
	 */
	public TextStyle withColor(Color color) {
		return new TextStyle.Builder(this).setColor(color).build();
	}

	/**
	 * @return the background colour, or null for none
	 */
	public Color getBackgroundColor() {
		return _backgroundColor;
	}

	public TextStyle withBackgroundColor(Color backgroundColor) {
		return new TextStyle.Builder(this).setBackgroundColor(backgroundColor).build();
	}

	/**
	 * @return the font family, or null for the default font
	 */
	public String getFontFamily() {
		return _fontFamily;
	}

	public TextStyle withFontFamily(String fontFamily) {
		return new TextStyle.Builder(this).setFontFamily(fontFamily).build();
	}

	/**
	 * @return the font size in px
	 */
	public double getFontSize() {
		return _fontSize;
	}

	public TextStyle withFontSize(double fontSize) {
		return new TextStyle.Builder(this).setFontSize(fontSize).build();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		TextStyle s = (TextStyle) o;
		return _bold == s._bold && _italic == s._italic && _underline == s._underline
				&& _strikethrough == s._strikethrough && _subscript == s._subscript
				&& _superscript == s._superscript && Objects.equals(_color, s._color)
				&& Objects.equals(_backgroundColor, s._backgroundColor)
				&& Objects.equals(_fontFamily, s._fontFamily)
				&& Double.compare(_fontSize, s._fontSize) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(_bold, _italic, _underline, _strikethrough, _subscript, _superscript,
				_color, _backgroundColor, _fontFamily, _fontSize);
	}
}
