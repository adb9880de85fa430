/*
 * Draws one table cell into a given rectangle: it fills the background, strokes the four borders,
 * then lays out the paragraphs and nested tables between the inner edges of the left and right
 * borders. A vertical cursor starts just below the top border. Child renderers move it down
 * through decreaseCursorY and ask isExceedY whether an offset would run into the bottom border.
 * All drawing goes to the root renderer's content stream, so the background and borders are
 * emitted before any child content.
 */
package io.obrifen.doc.io.schema.pdf.render;

import io.obrifen.doc.api.impl.node.style.TableCellStyle;
import io.obrifen.doc.io.schema.pdf.PDFBlock;
import io.obrifen.doc.io.schema.pdf.PDFBorder;
import io.obrifen.doc.io.schema.pdf.PDFParagraph;
import io.obrifen.doc.io.schema.pdf.PDFTable;
import io.obrifen.doc.io.schema.pdf.PDFTableCell;
import io.obrifen.doc.io.schema.pdf.utils.DrawingUtil;

import java.awt.Color;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class TableCellRenderer implements IContainerRenderer {

	private final PDFTableCell _pdfCell;
	/**
	 * Half of each border's width: a PDF stroke is centered on its path, so half of each border
	 * lies inside the cell and content is kept clear of it.
	 */
	private final float _tBdrW, _rBdrW, _bBdrW, _lBdrW;
	private final DocumentRenderer _root;
	private final PDRectangle _rect;
	private float _cursorY;

	/**
	 * The cell must have all four borders, since their widths are read here without a null check.
	 */
	public TableCellRenderer(PDFTableCell pdfCell, IRenderer parent, PDRectangle rect) {
		_pdfCell = pdfCell;
		_root = parent.getRootRenderer();
		_rect = rect;
		_tBdrW = _pdfCell.getTop().getWidth() / 2;
		_rBdrW = _pdfCell.getRight().getWidth() / 2;
		_bBdrW = _pdfCell.getBottom().getWidth() / 2;
		_lBdrW = _pdfCell.getLeft().getWidth() / 2;
		// Example: a rectangle top at 700 with a 2pt top border starts the cursor at 699.
		_cursorY = rect.getUpperRightY() - _tBdrW;
	}

	@Override
	public void render() throws IOException {
		drawBorders();
		float l = _rect.getLowerLeftX() + _lBdrW;
		float r = _rect.getUpperRightX() - _rBdrW;
		// Blocks are drawn top to bottom in list order; blocks of any other type are skipped.
		for (PDFBlock pdfBlock : _pdfCell.getBlocks()) {
			if (pdfBlock instanceof PDFParagraph) {
				new ParagraphRenderer((PDFParagraph) pdfBlock, this, l, r).render();
			} else if (pdfBlock instanceof PDFTable) {
				new TableRenderer((PDFTable) pdfBlock, this, l, r).render();
			}
		}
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
	public PDRectangle getRect() {
		return _rect;
	}

	@Override
	public float getCursorY() {
		return _cursorY;
	}

	@Override
	public void decreaseCursorY(float offset) {
		_cursorY -= offset;
	}

	@Override
	public boolean isExceedY(float offset) {
		// Example: bottom at 100, 2pt bottom border, cursor at 130: an offset of 29 fits (101 is
		// not below 101), an offset of 30 exceeds (100 < 101).
		return _cursorY - offset < getRect().getLowerLeftY() + _bBdrW;
	}

	@Override
	public void handleExceedY() {
	}

	private void drawBorders() throws IOException {
		PDRectangle rect = getRect();
		float lx = rect.getLowerLeftX(), by = rect.getLowerLeftY(), rx = rect.getUpperRightX(), ty = rect.getUpperRightY();
		float w = rect.getWidth(), h = rect.getHeight();
		// The background is filled first so the borders are painted over it.
		drawBGColor(lx, by, w, h);
		drawBorder(_pdfCell.getTop(), lx, ty, rx, ty, -_lBdrW, 0, _rBdrW, 0);
		drawBorder(_pdfCell.getRight(), rx, ty, rx, by, 0, _tBdrW, 0, -_bBdrW);
		drawBorder(_pdfCell.getBottom(), lx, by, rx, by, -_lBdrW, 0, _rBdrW, 0);
		drawBorder(_pdfCell.getLeft(), lx, ty, lx, by, 0, _tBdrW, 0, -_bBdrW);
	}

	private void drawBGColor(float x, float y, float w, float h) throws IOException {
		PDPageContentStream cs = getCS();
		// The fill color is reset to black afterwards so later fills do not inherit the background
		// color.
		if(_pdfCell.getBGColor() != null) {
			cs.setNonStrokingColor(_pdfCell.getBGColor());
			cs.addRect(x, y, w, h);
			cs.fill();
			cs.setNonStrokingColor(Color.BLACK);
		}
	}

	private void drawBorder(PDFBorder border, float x1, float y1, float x2, float y2,
							float x1Offset, float y1Offset, float x2Offset, float y2Offset) throws IOException {
		// A null border or style NONE draws nothing.
		if (border == null) return;
		TableCellStyle.Border.Style style = border.getStyle();
		if (TableCellStyle.Border.Style.NONE == style) return;
		Color c = border.getColor();
		float w = border.getWidth();
		PDPageContentStream cs = getCS();
		if (TableCellStyle.Border.Style.DOTTED == style) {
			// Dotted borders run corner to corner without the extension.
			DrawingUtil.drawDottedLine(cs, x1, y1, x2, y2, w, c);
		} else if (TableCellStyle.Border.Style.DASHED == style) {
			DrawingUtil.drawDashedLine(cs, x1 + x1Offset, y1 + y1Offset, x2 + x2Offset, y2 + y2Offset, w, c);
		} else if (TableCellStyle.Border.Style.DOUBLE == style) {
			DrawingUtil.drawDoubleLine(cs, x1 + x1Offset, y1 + y1Offset, x2 + x2Offset, y2 + y2Offset, w, c);
		} else {
			DrawingUtil.drawLine(cs, x1 + x1Offset, y1 + y1Offset, x2 + x2Offset, y2 + y2Offset, w, c);
		}
	}

}
