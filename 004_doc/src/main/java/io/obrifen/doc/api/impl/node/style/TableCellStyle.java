package io.obrifen.doc.api.impl.node.style;

import java.util.Locale;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The immutable style of a table cell: background colour, the four borders, and the number of
 * grid columns and rows it spans. A property missing from the JSON takes the value of
 * {@link #DEFAULT}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TableCellStyle extends AbstractDocumentNodeStyle {

	/**
	 * The four borders of a cell. No side is ever null: a missing side is a border of size 0
	 * without style or colour.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class Borders {

		private final Border _top;
		private final Border _right;
		private final Border _bottom;
		private final Border _left;

		/**
		 * A null side, including one absent from JSON, becomes a border of size 0 without style or
		 * colour.
		 */
		@JsonCreator
		public Borders(@JsonProperty("top") Border top,
				@JsonProperty("right") Border right,
				@JsonProperty("bottom") Border bottom,
				@JsonProperty("left") Border left) {
			_top = top == null ? Border.EMPTY : top;
			_right = right == null ? Border.EMPTY : right;
			_bottom = bottom == null ? Border.EMPTY : bottom;
			_left = left == null ? Border.EMPTY : left;
		}

		public Border getTop() {
			return _top;
		}

		public Border getRight() {
			return _right;
		}

		public Border getBottom() {
			return _bottom;
		}

		public Border getLeft() {
			return _left;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof Borders)) {
				return false;
			}
			Borders b = (Borders) o;
			return _top.equals(b._top) && _right.equals(b._right) && _bottom.equals(b._bottom)
					&& _left.equals(b._left);
		}

		@Override
		public int hashCode() {
			return Objects.hash(_top, _right, _bottom, _left);
		}
	}

	/**
	 * One border of a cell: its width in px, line style and colour.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class Border {

		/**
		 * The line style, as the CSS border-style keywords. Names are written in lower case, such
		 * as "dashed", and read without regard to case.
		 */
		public static enum Style {
			NONE, HIDDEN, DOTTED, DASHED, SOLID, DOUBLE, GROOVE, RIDGE, INSET, OUTSET;

			@Override
			@JsonValue
			public String toString() {
				return name().toLowerCase(Locale.ROOT);
			}

			@JsonCreator
			private static Style fromString(String value) {
				return value == null ? null : Style.valueOf(value.toUpperCase(Locale.ROOT));
			}
		}

		/** A border of size 0 without style or colour: the value of a side never set. */
		static final Border EMPTY = new Border(0, null, null);

		private final double _size;
		private final Style _style;
		private final Color _color;

		/**
		 * @param size the width in px; absent from JSON it is 0
		 * @param style the line style, or null
		 * @param color the colour, or null
		 */
		@JsonCreator
		public Border(@JsonProperty("size") double size,
				@JsonProperty("style") Style style,
				@JsonProperty("color") Color color) {
			_size = size;
			_style = style;
			_color = color;
		}

		/**
		 * @return the width in px
		 */
		public double getSize() {
			return _size;
		}

		/**
		 * @return the line style, or null
		 */
		public Style getStyle() {
			return _style;
		}

		/**
		 * @return the colour, or null
		 */
		public Color getColor() {
			return _color;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof Border)) {
				return false;
			}
			Border b = (Border) o;
			return Double.compare(_size, b._size) == 0 && _style == b._style
					&& Objects.equals(_color, b._color);
		}

		@Override
		public int hashCode() {
			return Objects.hash(_size, _style, _color);
		}
	}

	private static final int DEFAULT_SPAN = 1;

	private final Color _background;
	private final Borders _borders;
	private final int _colSpan;
	private final int _rowSpan;

	/**
	 * No background, four borders of size 0 without style or colour, spanning one column and one
	 * row.
	 */
	public static final TableCellStyle DEFAULT = new TableCellStyle.Builder().build();

	/**
	 * Builds a {@link TableCellStyle}; properties never set take the value of
	 * {@link TableCellStyle#DEFAULT}. Each side is kept on its own, so setting one side leaves the
	 * others.
	 */
	public static class Builder {

		private Color _background;
		private Border _top;
		private Border _right;
		private Border _bottom;
		private Border _left;
		private Integer _colSpan;
		private Integer _rowSpan;

		/**
		 * Starts from {@link TableCellStyle#DEFAULT}.
		 */
		public Builder() {
		}

		/**
		 * @param background the background colour, or null for none
		 */
		public Builder setBackground(Color background) {
			_background = background;
			return this;
		}

		/**
		 * Sets all four sides.
		 *
		 * @param borders the borders, or null for the default ones
		 */
		public Builder setBorders(Borders borders) {
			_top = borders == null ? null : borders.getTop();
			_right = borders == null ? null : borders.getRight();
			_bottom = borders == null ? null : borders.getBottom();
			_left = borders == null ? null : borders.getLeft();
			return this;
		}

		/**
		 * @param border the top border; null takes the default side
		 */
		public Builder setTopBorder(Border border) {
			_top = border;
			return this;
		}

		/**
		 * @param border the right border; null takes the default side
		 */
		public Builder setRightBorder(Border border) {
			_right = border;
			return this;
		}

		/**
		 * @param border the bottom border; null takes the default side
		 */
		public Builder setBottomBorder(Border border) {
			_bottom = border;
			return this;
		}

		/**
		 * @param border the left border; null takes the default side
		 */
		public Builder setLeftBorder(Border border) {
			_left = border;
			return this;
		}

		/**
		 * @param colSpan the number of grid columns the cell spans; null takes 1
		 */
		public Builder setColSpan(Integer colSpan) {
			_colSpan = colSpan;
			return this;
		}

		/**
		 * @param rowSpan the number of rows the cell spans; null takes 1
		 */
		public Builder setRowSpan(Integer rowSpan) {
			_rowSpan = rowSpan;
			return this;
		}

		public TableCellStyle build() {
			return new TableCellStyle(_background, new Borders(_top, _right, _bottom, _left), _colSpan,
					_rowSpan);
		}
	}

	/**
	 * A null argument, including a property absent from JSON, takes the default value.
	 */
	@JsonCreator
	private TableCellStyle(@JsonProperty("background") Color background,
			@JsonProperty("borders") Borders borders,
			@JsonProperty("colSpan") Integer colSpan,
			@JsonProperty("rowSpan") Integer rowSpan) {
		_background = background;
		_borders = borders == null ? new Borders(null, null, null, null) : borders;
		_colSpan = colSpan == null ? DEFAULT_SPAN : colSpan;
		_rowSpan = rowSpan == null ? DEFAULT_SPAN : rowSpan;
	}

	/**
	 * @return the background colour, or null for none
	 */
	public Color getBackground() {
		return _background;
	}

	/**
	 * @return the borders, never null, with no null side
	 */
	public Borders getBorders() {
		return _borders;
	}

	/**
	 * @return the number of grid columns the cell spans
	 */
	public int getColSpan() {
		return _colSpan;
	}

	/**
	 * @return the number of rows the cell spans
	 */
	public int getRowSpan() {
		return _rowSpan;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		TableCellStyle s = (TableCellStyle) o;
		return Objects.equals(_background, s._background) && _borders.equals(s._borders)
				&& _colSpan == s._colSpan && _rowSpan == s._rowSpan;
	}

	@Override
	public int hashCode() {
		return Objects.hash(_background, _borders, _colSpan, _rowSpan);
	}
}
