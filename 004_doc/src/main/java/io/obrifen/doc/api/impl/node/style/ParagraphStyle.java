package io.obrifen.doc.api.impl.node.style;

import java.util.Locale;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The immutable style of a paragraph: its type (plain paragraph or heading), alignment, indent
 * level (24px each), line height (a multiplier) and, for list items, the list style type and
 * start number. Null properties are left out of the JSON; a property missing from the JSON takes
 * the value of {@link #DEFAULT}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ParagraphStyle extends AbstractDocumentNodeStyle {

	/**
	 * The paragraph type. Names are written in lower case, such as "h2", and read without regard
	 * to case.
	 */
	public static enum Type {
		P, H1, H2, H3, H4, H5, H6;

		@Override
		@JsonValue
		public String toString() {
			return name().toLowerCase(Locale.ROOT);
		}

		@JsonCreator
		private static Type fromString(String value) {
			return value == null ? null : Type.valueOf(value.toUpperCase(Locale.ROOT));
		}
	}

	/**
	 * The horizontal alignment. Names are written in lower case, such as "justify", and read
	 * without regard to case.
	 */
	public static enum Align {
		LEFT, CENTER, RIGHT, JUSTIFY;

		@Override
		@JsonValue
		public String toString() {
			return name().toLowerCase(Locale.ROOT);
		}

		@JsonCreator
		private static Align fromString(String value) {
			return value == null ? null : Align.valueOf(value.toUpperCase(Locale.ROOT));
		}
	}

	/**
	 * The marker of a list item, as the CSS list-style-type keywords. Names are written in CSS
	 * spelling, such as "lower-alpha", and read without regard to case.
	 */
	public static enum ListStyleType {
		DISC, CIRCLE, SQUARE, DECIMAL, LOWER_ALPHA, UPPER_ALPHA, LOWER_ROMAN, UPPER_ROMAN;

		@Override
		@JsonValue
		public String toString() {
			return name().toLowerCase(Locale.ROOT).replace('_', '-');
		}

		@JsonCreator
		private static ListStyleType fromString(String value) {
			return value == null ? null
					: ListStyleType.valueOf(value.toUpperCase(Locale.ROOT).replace('-', '_'));
		}
	}

	private static final Type DEFAULT_TYPE = Type.P;
	private static final Align DEFAULT_ALIGN = Align.LEFT;
	private static final int DEFAULT_INDENT = 0;
	private static final double DEFAULT_LINE_HEIGHT = 1;
	private static final int DEFAULT_LIST_START = 1;

	private final Type _type;
	private final Align _align;
	private final int _indent;
	private final double _lineHeight;
	private final ListStyleType _listStyleType;
	private final int _listStart;

	/**
	 * A left-aligned plain paragraph, no indent, line height 1, not a list item, list start 1.
	 */
	public static final ParagraphStyle DEFAULT = new ParagraphStyle.Builder().build();

	/**
	 * Builds a {@link ParagraphStyle}; properties never set take the value of
	 * {@link ParagraphStyle#DEFAULT}.
	 */
	public static class Builder {

		private Type _type;
		private Align _align;
		private Integer _indent;
		private Double _lineHeight;
		private ListStyleType _listStyleType;
		private Integer _listStart;

		/**
		 * Starts from {@link ParagraphStyle#DEFAULT}.
		 */
		public Builder() {
		}

		Builder(ParagraphStyle style) {
			_type = style._type;
			_align = style._align;
			_indent = style._indent;
			_lineHeight = style._lineHeight;
			_listStyleType = style._listStyleType;
			_listStart = style._listStart;
		}

		/**
		 * @param type the paragraph type; null takes the default {@link Type#P}
		 */
		public Builder setType(Type type) {
			_type = type;
			return this;
		}

		/**
		 * @param align the alignment; null takes the default {@link Align#LEFT}
		 */
		public Builder setAlign(Align align) {
			_align = align;
			return this;
		}

		/**
		 * @param indent the indent level, 24px each
		 */
		public Builder setIndent(int indent) {
			_indent = indent;
			return this;
		}

		/**
		 * @param lineHeight the line height as a multiple of the font's line
		 */
		public Builder setLineHeight(double lineHeight) {
			_lineHeight = lineHeight;
			return this;
		}

		/**
		 * @param listStyleType the list marker, or null for a paragraph that is no list item
		 */
		public Builder setListStyleType(ListStyleType listStyleType) {
			_listStyleType = listStyleType;
			return this;
		}

		/**
		 * @param listStart the number of the first item of the list
		 */
		public Builder setListStart(int listStart) {
			_listStart = listStart;
			return this;
		}

		public ParagraphStyle build() {
			return new ParagraphStyle(_type, _align, _indent, _lineHeight, _listStyleType, _listStart);
		}
	}

	/**
	 * A null argument, including a property absent from JSON, takes the default value.
	 */
	@JsonCreator
	private ParagraphStyle(@JsonProperty("type") Type type,
			@JsonProperty("align") Align align,
			@JsonProperty("indent") Integer indent,
			@JsonProperty("lineHeight") Double lineHeight,
			@JsonProperty("listStyleType") ListStyleType listStyleType,
			@JsonProperty("listStart") Integer listStart) {
		_type = type == null ? DEFAULT_TYPE : type;
		_align = align == null ? DEFAULT_ALIGN : align;
		_indent = indent == null ? DEFAULT_INDENT : indent;
		_lineHeight = lineHeight == null ? DEFAULT_LINE_HEIGHT : lineHeight;
		_listStyleType = listStyleType;
		_listStart = listStart == null ? DEFAULT_LIST_START : listStart;
	}

	/**
	 * @return the paragraph type, never null
	 */
	public Type getType() {
		return _type;
	}

	public ParagraphStyle withType(Type type) {
		return new ParagraphStyle.Builder(this).setType(type).build();
	}

	/**
	 * @return the alignment, never null
	 */
	public Align getAlign() {
		return _align;
	}

	public ParagraphStyle withAlign(Align align) {
		return new ParagraphStyle.Builder(this).setAlign(align).build();
	}

	/**
	 * @return the indent level, 24px each
	 */
	public int getIndent() {
		return _indent;
	}

	public ParagraphStyle withIndent(int indent) {
		return new ParagraphStyle.Builder(this).setIndent(indent).build();
	}

	/**
	 * @return the line height as a multiple of the font's line
	 */
	public double getLineHeight() {
		return _lineHeight;
	}

	public ParagraphStyle withLineHeight(double lineHeight) {
		return new ParagraphStyle.Builder(this).setLineHeight(lineHeight).build();
	}

	/**
	 * @return the list marker, or null if the paragraph is no list item
	 */
	public ListStyleType getListStyleType() {
		return _listStyleType;
	}

	public ParagraphStyle withListStyleType(ListStyleType listStyleType) {
		return new ParagraphStyle.Builder(this).setListStyleType(listStyleType).build();
	}

	/**
	 * @return the number of the first item of the list
	 */
	public int getListStart() {
		return _listStart;
	}

	public ParagraphStyle withListStart(int listStart) {
		return new ParagraphStyle.Builder(this).setListStart(listStart).build();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		ParagraphStyle s = (ParagraphStyle) o;
		return _type == s._type && _align == s._align && _indent == s._indent
				&& Double.compare(_lineHeight, s._lineHeight) == 0
				&& _listStyleType == s._listStyleType && _listStart == s._listStart;
	}

	@Override
	public int hashCode() {
		return Objects.hash(_type, _align, _indent, _lineHeight, _listStyleType, _listStart);
	}
}
