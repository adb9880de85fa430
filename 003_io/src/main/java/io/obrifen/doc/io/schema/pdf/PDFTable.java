/*
 * Holds a table's rows as they were added, plus layout results set on it from outside: a cell
 * grid, per-row heights, column widths, a left margin and border offsets. Its total height is
 * built from those stored values.
 */
package io.obrifen.doc.io.schema.pdf;

import java.util.ArrayList;
import java.util.List;

public class PDFTable extends PDFBlock {

	private final List<PDFTableRow> _rows = new ArrayList<>();
	/**
	 * Set by the caller; the table does not build it from its rows.
	 */
	private PDFTableCell[][] _grid;
	private float[] _rowHeights;
	private float[] _colWidths;
	private float _marginLeft;
	private float _borderTopOffset;
	private float _borderBottomOffset;
	private float _borderLeftOffset;

	public List<PDFTableRow> getRows() {
		return _rows;
	}

	public void addRow(PDFTableRow row){
		_rows.add(row);
	}

	public PDFTableCell[][] getGrid() {
		return _grid;
	}

	public void setGrid(PDFTableCell[][] grid) {
		this._grid = grid;
	}

	public float[] getRowHeights() {
		return _rowHeights;
	}

	public void setRowHeights(float[] rowHeights) {
		this._rowHeights = rowHeights;
	}

	public float[] getColWidths() {
		return _colWidths;
	}

	public void setColWidths(float[] colWidths) {
		this._colWidths = colWidths;
	}

	public float getMarginLeft() {
		return _marginLeft;
	}

	public void setMarginLeft(float marginLeft) {
		this._marginLeft = marginLeft;
	}

	public float getBorderTopOffset() {
		return _borderTopOffset;
	}

	public void setBorderTopOffset(float borderTopOffset) {
		this._borderTopOffset = borderTopOffset;
	}

	public float getBorderBottomOffset() {
		return _borderBottomOffset;
	}

	public void setBorderBottomOffset(float borderBottomOffset) {
		this._borderBottomOffset = borderBottomOffset;
	}

	public float getBorderLeftOffset() {
		return _borderLeftOffset;
	}

	public void setBorderLeftOffset(float borderLeftOffset) {
		this._borderLeftOffset = borderLeftOffset;
	}

	/**
	 * Adds up the row heights plus the top and bottom border offsets; the row heights must be set
	 * first, because a null array throws here. Heights 20 and 30 with offsets 1 and 2 give 53.
	 */
	public float getHeight(){
		float height = 0;
		for (float h:_rowHeights){
			height += h;
		}
		return _borderTopOffset + height + _borderBottomOffset;
	}

}
