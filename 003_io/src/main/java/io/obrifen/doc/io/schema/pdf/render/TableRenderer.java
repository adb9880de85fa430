/*
 * Lays out and draws a table inside the horizontal span its container gives it. render first calls
 * fitRowsToContent, which grows row heights to fit each cell's content and stores each cell's
 * height from the rows it spans. It then walks the grid row by row, placing each non-null cell
 * left to right by column widths with its top at the container's cursor, and lowers that cursor
 * after each row. A nested table goes through the same fitting when its height is measured.
 */
package io.obrifen.doc.io.schema.pdf.render;

import io.obrifen.doc.io.schema.pdf.PDFBlock;
import io.obrifen.doc.io.schema.pdf.PDFParagraph;
import io.obrifen.doc.io.schema.pdf.PDFTable;
import io.obrifen.doc.io.schema.pdf.PDFTableCell;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class TableRenderer implements IBlockRenderer {

	private final PDFTable _pdfTable;
	private final DocumentRenderer _root;
	private final IContainerRenderer _parent;
	private final float _leftX, _rightX, _width;

	public TableRenderer(PDFTable pdfTable, IContainerRenderer parent, float leftX, float rightX) {
		_pdfTable = pdfTable;
		_root = parent.getRootRenderer();
		_parent = parent;
		_leftX = leftX;
		_rightX = rightX;
		_width = _rightX - _leftX;
	}

	@Override
	public void render() throws IOException {
		PDFTableCell[][] grid = _pdfTable.getGrid();
		// The grid needs at least one row, because the column count is read from row 0.
		int r = grid.length, c = grid[0].length;
		float[] rowHeights = _pdfTable.getRowHeights();
		float[] colWidths = _pdfTable.getColWidths();
		fitRowsToContent();
		float realLeftX = _leftX + _pdfTable.getMarginLeft() + _pdfTable.getBorderLeftOffset();
		// The cursor is lowered by the top border offset before the first row and by the bottom
		// offset after the last.
		_parent.decreaseCursorY(_pdfTable.getBorderTopOffset());
		for (int y = 0; y < r; y++) {
			// A row that does not fit, with the cells spanning down from it, goes on to a new page.
			float rowHeight = rowHeights[y];
			for (PDFTableCell cell : grid[y])
				if (cell != null)
					rowHeight = Math.max(rowHeight, cell.getHeight());
			// If the tallest cell starting in this row does not fit, handling is left to the
			// container.
			if (_parent.isExceedY(rowHeight)) {
				_parent.handleExceedY();
			}
			float cursorX = realLeftX;
			for (int x = 0; x < c; x++) {
				if (grid[y][x] != null) {
					PDFTableCell cell = grid[y][x];
					float h = cell.getHeight(), w = cell.getWidth();
					// The cell's top sits at the cursor, so a spanning cell reaches down across
					// the following rows.
					float anchorY = _parent.getCursorY() - h;
					PDRectangle rect = new PDRectangle(cursorX, anchorY, w, h);
					new TableCellRenderer(cell, this, rect).render();
				}
				// x advances for null entries too, keeping later cells in their columns.
				cursorX += colWidths[x];
			}
			// Only this row's own height is subtracted, so the next row starts directly below it
			// even when a cell spans further.
			_parent.decreaseCursorY(rowHeights[y]);
		}
		_parent.decreaseCursorY(_pdfTable.getBorderBottomOffset());
	}

	/**
	 * Grows each row to hold the content of its cells; a cell spanning rows grows its last row.
	 * Then sets each cell's height from the rows it spans.
	 */
	private void fitRowsToContent() {
		PDFTableCell[][] grid = _pdfTable.getGrid();
		float[] rowHeights = _pdfTable.getRowHeights();
		int r = grid.length, c = grid[0].length;
		for (int y = 0; y < r; y++)
			for (int x = 0; x < c; x++)
				if (grid[y][x] != null) {
					// A row span past the grid's end is clamped to the last row.
					int last = Math.min(y + grid[y][x].getRowSpan(), r) - 1;
					float h = 0;
					for (int k = y; k <= last; k++)
						h += rowHeights[k];
					// Example: rows [10, 10] with a two-row cell needing 30: h is 20, so row 1
					// grows by 10 to give [10, 20].
					rowHeights[last] += Math.max(0, getContentHeight(grid[y][x]) - h);
				}
		for (int y = 0; y < r; y++)
			for (int x = 0; x < c; x++)
				if (grid[y][x] != null) {
					float h = 0;
					// This second pass runs after all growth, so a cell's height counts rows
					// enlarged by other cells.
					for (int k = y; k < Math.min(y + grid[y][x].getRowSpan(), r); k++)
						h += rowHeights[k];
					grid[y][x].setHeight(h);
				}
	}

	/**
	 * The height the cell's borders and blocks take, as TableCellRenderer lays them out.
	 */
	private float getContentHeight(PDFTableCell cell) {
		// l and r are cell-local x values starting at 0, giving content the same width
		// TableCellRenderer gives it.
		float l = cell.getLeft().getWidth() / 2, r = cell.getWidth() - cell.getRight().getWidth() / 2;
		// Half of the top and half of the bottom border width, matching the cursor start and the
		// isExceedY limit in TableCellRenderer.
		float h = (cell.getTop().getWidth() + cell.getBottom().getWidth()) / 2;
		for (PDFBlock block : cell.getBlocks())
			if (block instanceof PDFParagraph)
				h += new ParagraphRenderer((PDFParagraph) block, _parent, l, r).getHeight();
			else if (block instanceof PDFTable) {
				// The nested table is fitted before its height is read.
				new TableRenderer((PDFTable) block, _parent, l, r).fitRowsToContent();
				h += ((PDFTable) block).getHeight();
			}
		return h;
	}

	@Override
	public DocumentRenderer getRootRenderer() {
		return _root;
	}

	@Override
	public PDPageContentStream getCS() {
		return _root.getCS();
	}

	@Override
	public float getLeftX() {
		return _leftX;
	}

	@Override
	public float getRightX() {
		return _rightX;
	}

	@Override
	public float getWidth() {
		return _width;
	}

}
