/*
 * Holds a table row's cells in order and a row height that is 24 until setHeight replaces it.
 */
package io.obrifen.doc.io.schema.pdf;

import java.util.ArrayList;
import java.util.List;

public class PDFTableRow implements IPDFElement{

	private final List<PDFTableCell> _cells = new ArrayList<>();
	private float _height = 24f;

	public List<PDFTableCell> getCells() {
		return _cells;
	}

	public void addCell(PDFTableCell cell){
		_cells.add(cell);
	}

	public float getHeight() {
		return _height;
	}

	public void setHeight(float maxHeight) {
		this._height = maxHeight;
	}

}
