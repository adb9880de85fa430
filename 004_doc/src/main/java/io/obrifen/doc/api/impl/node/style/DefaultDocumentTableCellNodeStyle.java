/*
 * Immutable style for a table cell: a background color, four side borders and column and row
 * spans. There are two ways to create it: the nested Builder, or Jackson through the private
 * annotated constructor. The Builder keeps each side's size, style and color as separate flat
 * fields and only groups them into four Border objects inside a Borders when build is called.
 * Border.Style is read and written in JSON as lowercase names.
 */
package io.obrifen.doc.api.impl.node.style;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The default implementation of {@link DocumentNodeStyle} for the document
 * table cell node element.
 *
 */
public class DefaultDocumentTableCellNodeStyle extends AbstractDocumentNodeStyle {
	
	/**
	 * Groups the four side borders of a cell, keyed in JSON as top, right, bottom and left; the
	 * NON_DEFAULT inclusion asks Jackson to leave out properties it treats as default-valued when
	 * writing.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
	public static class Borders {
		/**
		 * When Jackson reads JSON that lacks a side, it passes null to the creator, so any of
		 * these four fields can be null after deserialization.
		 */
		private final Border _top;
		private final Border _right;
		private final Border _bottom;
		private final Border _left;
		
		@JsonCreator
		public Borders(@JsonProperty("top") Border top,
				@JsonProperty("right") Border right,
				@JsonProperty("bottom") Border bottom, @JsonProperty("left") Border left) {
			_top = top;
			_right = right;
			_bottom = bottom;
			_left = left;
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

	}
	
	@JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
	public static class Border {
		/**
		 * Each constant is written as its lowercase name, so SOLID becomes "solid". When reading,
		 * fromString upper-cases the input, so "Solid" and "SOLID" both give SOLID, null gives
		 * null, and a name that matches no constant makes valueOf throw IllegalArgumentException.
		 */
		public static enum Style {
			NONE, HIDED, DOTTED, DASHED, SOLID, DOUBLE, GROOVE, RIDGE, INSET, OUTSET;

			@Override
			@JsonValue
			public String toString() {
				return super.toString().toLowerCase();
			}

			@JsonCreator
			private static Style fromString(String value) {
				return value == null ? null : Style.valueOf(value.toUpperCase());
			}
		}
		/**
		 * Primitive, so a missing "size" in JSON and a size never set on the Builder both end up
		 * as 0.0.
		 */
		private final double _size;
		private final Style _style;
		private final Color _color;
		
		@JsonCreator
		public Border(@JsonProperty("size") double size,
				@JsonProperty("style") Style style,
				@JsonProperty("color") Color color) {
			_size = size;
			_style = style;
			_color = color;
		}
		
		public Color getColor() {
			return _color;
		}
		
		public double getSize() {
			return _size;
		}
		
		public Style getStyle() {
			return _style;
		}
	}
	
	private final Color _background;
	private final Borders _borders;
	private final int _colSpan;
	private final int _rowSpan;
	/**
	 * Every field starts at 0 or null, and any field that is never set keeps that value; for
	 * example, build with no border calls gives four Border objects with size 0.0 and null style
	 * and color, never null sides.
	 */
	public static class Builder {
		private Color _background;
		private double _topBorderSize;
		private Border.Style _topBorderStyle;
		private Color _topBorderColor;
		private double _rightBorderSize;
		private Border.Style _rightBorderStyle;
		private Color _rightBorderColor;
		private double _bottomBorderSize;
		private Border.Style _bottomBorderStyle;
		private Color _bottomBorderColor;
		private double _leftBorderSize;
		private Border.Style _leftBorderStyle;
		private Color _leftBorderColor;
		private int _colSpan;
		private int _rowSpan;
		
		public Builder setBackground(Color background) {
			_background = background;
			return this;
		}
		
		/**
		 * Copies every part of every side into the flat fields, so all four sides must be non-null
		 * or a NullPointerException is thrown. A later per-side or per-property call overrides
		 * only what it sets.
		 */
		public Builder setBorders(Borders borders) {
			_topBorderSize = borders.getTop().getSize();
			_topBorderStyle = borders.getTop().getStyle();
			_topBorderColor = borders.getTop().getColor();
			_rightBorderSize = borders.getRight().getSize();
			_rightBorderStyle = borders.getRight().getStyle();
			_rightBorderColor = borders.getRight().getColor();
			_bottomBorderSize = borders.getBottom().getSize();
			_bottomBorderStyle = borders.getBottom().getStyle();
			_bottomBorderColor = borders.getBottom().getColor();
			_leftBorderSize = borders.getLeft().getSize();
			_leftBorderStyle = borders.getLeft().getStyle();
			_leftBorderColor = borders.getLeft().getColor();
			return this;
		}
		
		/**
		 * Replaces size, style and color of the top side together; call a single-property setter
		 * afterwards to change just one of them.
		 */
		public Builder setTopBorder(Border border) {
			_topBorderSize = border.getSize();
			_topBorderStyle = border.getStyle();
			_topBorderColor = border.getColor();
			return this;
		}
		
		public Builder setRightBorder(Border border) {
			_rightBorderSize = border.getSize();
			_rightBorderStyle = border.getStyle();
			_rightBorderColor = border.getColor();
			return this;
		}
		
		public Builder setBottomBorder(Border border) {
			_bottomBorderSize = border.getSize();
			_bottomBorderStyle = border.getStyle();
			_bottomBorderColor = border.getColor();
			return this;
		}
		
		public Builder setLeftBorder(Border border) {
			_leftBorderSize = border.getSize();
			_leftBorderStyle = border.getStyle();
			_leftBorderColor = border.getColor();
			return this;
		}
		
		public Builder setTopBorderSize(double topBorderSize) {
			_topBorderSize = topBorderSize;
			return this;
		}
		
		public Builder setTopBorderStyle(Border.Style topBorderStyle) {
			_topBorderStyle = topBorderStyle;
			return this;
		}
		
		public Builder setTopBorderColor(Color topBorderColor) {
			_topBorderColor = topBorderColor;
			return this;
		}
		
		public Builder setRightBorderSize(double rightBorderSize) {
			_rightBorderSize = rightBorderSize;
			return this;
		}
		
		public Builder setRightBorderStyle(Border.Style rightBorderStyle) {
			_rightBorderStyle = rightBorderStyle;
			return this;
		}
		
		public Builder setRightBorderColor(Color rightBorderColor) {
			_rightBorderColor = rightBorderColor;
			return this;
		}
		
		public Builder setBottomBorderSize(double bottomBorderSize) {
			_bottomBorderSize = bottomBorderSize;
			return this;
		}
		
		public Builder setBottomBorderStyle(Border.Style bottomBorderStyle) {
			_bottomBorderStyle = bottomBorderStyle;
			return this;
		}
		
		public Builder setBottomBorderColor(Color bottomBorderColor) {
			_bottomBorderColor = bottomBorderColor;
			return this;
		}
		
		public Builder setLeftBorderSize(double leftBorderSize) {
			_leftBorderSize = leftBorderSize;
			return this;
		}
		
		public Builder setLeftBorderStyle(Border.Style leftBorderStyle) {
			_leftBorderStyle = leftBorderStyle;
			return this;
		}
		
		public Builder setLeftBorderColor(Color leftBorderColor) {
			_leftBorderColor = leftBorderColor;
			return this;
		}
		
		/**
		 * No range check: a span left unset is 0, and negative values are stored as given.
		 */
		public Builder setColSpan(int colSpan) {
			_colSpan = colSpan;
			return this;
		}
		
		public Builder setRowSpan(int rowSpan) {
			_rowSpan = rowSpan;
			return this;
		}
		
		/**
		 * Creates new Borders and Border objects on each call, so later changes to this Builder do
		 * not reach a style already built; Color references are shared, not copied.
		 */
		public DefaultDocumentTableCellNodeStyle build() {
			return new DefaultDocumentTableCellNodeStyle(
					_background,
					new Borders(
							new Border(_topBorderSize, _topBorderStyle, _topBorderColor),
							new Border(_rightBorderSize, _rightBorderStyle, _rightBorderColor),
							new Border(_bottomBorderSize, _bottomBorderStyle, _bottomBorderColor),
							new Border(_leftBorderSize, _leftBorderStyle, _leftBorderColor)
					), _colSpan, _rowSpan);
		}
	}
	
	/**
	 * Private, so code outside this class can only use the Builder, while Jackson can still call
	 * it. Missing "colSpan" or "rowSpan" become 0.
	 */
	@JsonCreator
	private DefaultDocumentTableCellNodeStyle(@JsonProperty("background") Color background,
			@JsonProperty("borders") Borders borders,
			@JsonProperty("colSpan") int colSpan,
			@JsonProperty("rowSpan") int rowSpan) {
		_background = background;
		_borders = borders;
		_colSpan = colSpan;
		_rowSpan = rowSpan;
	}
	
	/**
	 * Jackson takes the written property names from these getters (background, borders, colSpan,
	 * rowSpan); they match the creator names, so renaming one side alone breaks round trips.
	 */
	public Color getBackground() {
		return _background;
	}
	
	public Borders getBorders() {
		return _borders;
	}
	
	public int getColSpan() {
		return _colSpan;
	}
	
	public int getRowSpan() {
		return _rowSpan;
	}

}
