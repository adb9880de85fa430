/*
 * Immutable style for an inline run of text. It holds on/off flags such as bold, italic, code and
 * kbd, plus colors and font family, size and weight. It is created through the Builder or by
 * Jackson through the private annotated constructor. The Builder's flag methods only switch flags
 * on, and build passes every field to the constructor by position.
 */
package io.obrifen.doc.api.impl.node.style;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The default implementation of {@link DocumentNodeStyle} for the document inline
 * text node element.
 *
 */
public class DefaultDocumentTextSpanNodeStyle extends AbstractDocumentNodeStyle {

	private final boolean _bold;
	private final boolean _code;
	private final Color _backgroundColor;
	private final Color _color;
	private final String _fontFamily;
	private final double _fontSize;
	private final int _fontWeight;
	private final boolean _highlight;
	private final boolean _italic;
	private final boolean _kbd;
	private final boolean _strikethrough;
	private final boolean _subscript;
	private final boolean _superscript;
	private final boolean _underline;
	
	/**
	 * All flags start false, colors and font family start null, and font size and weight start at
	 * 0.
	 */
	public static class Builder {
		private boolean _bold;
		private boolean _code;
		private Color _backgroundColor;
		private Color _color;
		private String _fontFamily;
		private double _fontSize;
		private int _fontWeight;
		private boolean _highlight;
		private boolean _italic;
		private boolean _kbd;
		private boolean _strikethrough;
		private boolean _subscript;
		private boolean _superscript;
		private boolean _underline;
		
		/**
		 * Sets the flag to true and never back to false; none of the flag methods can clear a flag
		 * once set, so a different combination needs a new Builder.
		 */
		public Builder bold() {
			_bold = true;
			return this;
		}
		
		public Builder code() {
			_code = true;
			return this;
		}
	
		public Builder setBackgroundColor(Color backgroundColor) {
			_backgroundColor = backgroundColor;
			return this;
		}
		
		public Builder setColor(Color color) {
			_color = color;
			return this;
		}
		
		public Builder setFontFamily(String fontFamily) {
			_fontFamily = fontFamily;
			return this;
		}
		
		/**
		 * No range check: 0.0 is kept when this is never called, and any double given is stored as
		 * is.
		 */
		public Builder setFontSize(double fontSize) {
			_fontSize = fontSize;
			return this;
		}
		
		/**
		 * Stored as given with no check; stays 0 if never called.
		 */
		public Builder setFontWeight(int fontWeight) {
			_fontWeight = fontWeight;
			return this;
		}
		
		public Builder highlight() {
			_highlight = true;
			return this;
		}
		
		public Builder italic() {
			_italic = true;
			return this;
		}
	
		public Builder kbd() {
			_kbd = true;
			return this;
		}
		
		public Builder strikethrough() {
			_strikethrough = true;
			return this;
		}
		
		public Builder subscript() {
			_subscript = true;
			return this;
		}
		
		public Builder superscript() {
			_superscript = true;
			return this;
		}
	
		public Builder underline() {
			_underline = true;
			return this;
		}
		
		/**
		 * Arguments go by position into a constructor that takes several booleans in a row, so
		 * swapping two of them still compiles but assigns the wrong flags. Keep this order the
		 * same as the constructor's parameter list.
		 */
		public DefaultDocumentTextSpanNodeStyle build() {
			return new DefaultDocumentTextSpanNodeStyle(
					_bold, _code, _backgroundColor, _color, _fontFamily, _fontSize,
					_fontWeight, _highlight, _italic, _kbd, _strikethrough, 
					_subscript, _superscript, _underline
			);
		}
	}
	
	/**
	 * Private, so outside code must use the Builder, while Jackson can still call it. Booleans
	 * missing from the JSON become false, number fields become 0, and colors and font family
	 * become null.
	 */
	@JsonCreator
	private DefaultDocumentTextSpanNodeStyle(@JsonProperty("bold") boolean bold,
			@JsonProperty("code") boolean code,
			@JsonProperty("backgroundColor") Color backgroundColor,
			@JsonProperty("color") Color color,
			@JsonProperty("fontFamily") String fontFamily,
			@JsonProperty("fontSize") double fontSize,
			@JsonProperty("fontWeight") int fontWeight,
			@JsonProperty("highlight") boolean highlight,
			@JsonProperty("italic") boolean italic,
			@JsonProperty("kbd") boolean kbd,
			@JsonProperty("strikethrough") boolean strikethrough,
			@JsonProperty("subscript") boolean subscript,
			@JsonProperty("superscript") boolean superscript,
			@JsonProperty("underline") boolean underline) {
		_bold = bold;
		_code = code;
		_backgroundColor = backgroundColor;
		_color = color;
		_fontFamily = fontFamily;
		_fontSize = fontSize;
		_fontWeight = fontWeight;
		_highlight = highlight;
		_italic = italic;
		_kbd = kbd;
		_strikethrough = strikethrough;
		_subscript = subscript;
		_superscript = superscript;
		_underline = underline;
	}
	
	/**
	 * Jackson takes the property name from an is-getter without its prefix, so isBold is written
	 * as "bold" and isKbd as "kbd". These match the creator names, so renaming a getter alone
	 * breaks reading back what was written.
	 */
	public boolean isBold() {
		return _bold;
	}
	
	public boolean isCode() {
		return _code;
	}
	
	public Color getBackgroundColor() {
		return _backgroundColor;
	}
	
	public Color getColor() {
		return _color;
	}
	
	public String getFontFamily() {
		return _fontFamily;
	}
	
	public double getFontSize() {
		return _fontSize;
	}
	
	public int getFontWeight() {
		return _fontWeight;
	}
	
	public boolean isHighlight() {
		return _highlight;
	}
	
	public boolean isItalic() {
		return _italic;
	}
	
	public boolean isKbd() {
		return _kbd;
	}
	
	public boolean isStrikethrough() {
		return _strikethrough;
	}
	
	public boolean isSubscript() {
		return _subscript;
	}
	
	public boolean isSuperscript() {
		return _superscript;
	}
	
	public boolean isUnderline() {
		return _underline;
	}
	
}
