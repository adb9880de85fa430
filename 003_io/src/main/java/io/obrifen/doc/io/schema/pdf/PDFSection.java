/*
 * Holds one section's page size, margins and title-page flag, and keeps six slots for headers and
 * footers: first, default and even, for each. Headers and footers are read and written by page
 * type through matching getters and setters, which share one mapping from type to slot.
 */
package io.obrifen.doc.io.schema.pdf;

import io.obrifen.doc.api.impl.node.PageType;

public class PDFSection extends PDFContainer {

	private PDFHeaderFooter _firstHeader;
	private PDFHeaderFooter _defaultHeader;
	private PDFHeaderFooter _evenHeader;
	private PDFHeaderFooter _firstFooter;
	private PDFHeaderFooter _defaultFooter;
	private PDFHeaderFooter _evenFooter;
	private float _pageWidth;
	private float _pageHeight;
	private float _marginTop;
	private float _marginRight;
	private float _marginBottom;
	private float _marginLeft;
	/**
	 * Only stored here; the header and footer getters don't read it, so choosing the first-page
	 * variant is left to the caller.
	 */
	private boolean _titlePg;

	/**
	 * DEFAULT and EVEN map to their own slots. Every other value, null included since the checks
	 * use ==, maps to the first-page header. An unset slot returns null.
	 */
	public PDFHeaderFooter getHeader(PageType pageType) {
		if (PageType.DEFAULT == pageType) {
			return _defaultHeader;
		} else if (PageType.EVEN == pageType) {
			return _evenHeader;
		} else {
			return _firstHeader;
		}
	}

	/**
	 * Uses the same mapping as getHeader, so a header stored under any type other than DEFAULT or
	 * EVEN comes back for the first page.
	 */
	public void setHeader(PDFHeaderFooter header, PageType pageType) {
		if (PageType.DEFAULT == pageType) {
			_defaultHeader = header;
		} else if (PageType.EVEN == pageType) {
			_evenHeader = header;
		} else {
			_firstHeader = header;
		}
	}

	/**
	 * Footers follow the header mapping: DEFAULT and EVEN have their own slots and any other value
	 * falls to the first-page footer.
	 */
	public PDFHeaderFooter getFooter(PageType pageType) {
		if (PageType.DEFAULT == pageType) {
			return _defaultFooter;
		} else if (PageType.EVEN == pageType) {
			return _evenFooter;
		} else {
			return _firstFooter;
		}
	}

	public void setFooter(PDFHeaderFooter footer, PageType pageType) {
		if (PageType.DEFAULT == pageType) {
			_defaultFooter = footer;
		} else if (PageType.EVEN == pageType) {
			_evenFooter = footer;
		} else {
			_firstFooter = footer;
		}
	}

	public float getPageWidth() {
		return _pageWidth;
	}

	public void setPageWidth(float pageWidth) {
		this._pageWidth = pageWidth;
	}

	public float getPageHeight() {
		return _pageHeight;
	}

	public void setPageHeight(float pageHeight) {
		this._pageHeight = pageHeight;
	}

	public float getMarginTop() {
		return _marginTop;
	}

	public void setMarginTop(float marginTop) {
		this._marginTop = marginTop;
	}

	public float getMarginRight() {
		return _marginRight;
	}

	public void setMarginRight(float marginRight) {
		this._marginRight = marginRight;
	}

	public float getMarginBottom() {
		return _marginBottom;
	}

	public void setMarginBottom(float marginBottom) {
		this._marginBottom = marginBottom;
	}

	public float getMarginLeft() {
		return _marginLeft;
	}

	public void setMarginLeft(float marginLeft) {
		this._marginLeft = marginLeft;
	}

	public boolean isTitlePg() {
		return _titlePg;
	}

	public void setTitlePg(boolean titlePg) {
		this._titlePg = titlePg;
	}

}
