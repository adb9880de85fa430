/*
 * Holds one table cell's content, spans, background color, size and four borders.
 */
package io.obrifen.doc.io.schema.pdf;

import java.awt.Color;

public class PDFTableCell extends PDFContainer {

	/**
	 * Spans default to 1, so a cell covers one column and one row unless set otherwise.
	 */
	private int _colSpan = 1;
	private int _rowSpan = 1;
	private Color _bgColor;
	/**
	 * Borders are created with the cell and never replaced; callers change them through the
	 * getters.
	 */
	private final PDFBorder _top = new PDFBorder();
	private final PDFBorder _right = new PDFBorder();
	private final PDFBorder _bottom = new PDFBorder();
	private final PDFBorder _left = new PDFBorder();
	private float _width;
	private float _height;

	/**
	 * Returns a new array on each call, always ordered top, right, bottom, left. Its elements are
	 * the cell's own borders, so edits made through it persist.
	 */
	public PDFBorder[] getBorders(){
		return new PDFBorder[]{_top, _right, _bottom, _left};
	}

	public PDFBorder getTop() {
		return _top;
	}

	public PDFBorder getRight() {
		return _right;
	}

	public PDFBorder getBottom() {
		return _bottom;
	}

	public PDFBorder getLeft() {
		return _left;
	}

	public Color getBGColor() {
		return _bgColor;
	}

	public void setBGColor(Color background) {
		this._bgColor = background;
	}

	public int getColSpan() {
		return _colSpan;
	}

	public void setColSpan(int colSpan) {
		this._colSpan = colSpan;
	}

	public int getRowSpan() {
		return _rowSpan;
	}

	public void setRowSpan(int rowSpan) {
		this._rowSpan = rowSpan;
	}

	public float getWidth() {
		return _width;
	}

	public void setWidth(float width) {
		this._width = width;
	}

	public float getHeight() {
		return _height;
	}

	public void setHeight(float height) {
		this._height = height;
	}

}
