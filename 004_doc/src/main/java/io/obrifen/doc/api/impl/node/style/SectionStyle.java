package io.obrifen.doc.api.impl.node.style;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The immutable page setup of a section: page size and margins, all in cm. A property missing
 * from the JSON takes the value of {@link #DEFAULT}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SectionStyle extends AbstractDocumentNodeStyle {

	private static final double DEFAULT_PAGE_WIDTH = 21.0;
	private static final double DEFAULT_PAGE_HEIGHT = 29.7;
	private static final double DEFAULT_MARGIN = 2.54;

	private final double _pageWidth;
	private final double _pageHeight;
	private final double _marginTop;
	private final double _marginRight;
	private final double _marginBottom;
	private final double _marginLeft;

	/**
	 * An A4 portrait page (21 x 29.7 cm) with margins of 2.54 cm.
	 */
	public static final SectionStyle DEFAULT = new SectionStyle.Builder().build();

	/**
	 * Builds a {@link SectionStyle}; properties never set take the value of
	 * {@link SectionStyle#DEFAULT}. All values are in cm.
	 */
	public static class Builder {

		private Double _pageWidth;
		private Double _pageHeight;
		private Double _marginTop;
		private Double _marginRight;
		private Double _marginBottom;
		private Double _marginLeft;

		/**
		 * Starts from {@link SectionStyle#DEFAULT}.
		 */
		public Builder() {
		}

		public Builder setPageWidth(double pageWidth) {
			_pageWidth = pageWidth;
			return this;
		}

		public Builder setPageHeight(double pageHeight) {
			_pageHeight = pageHeight;
			return this;
		}

		public Builder setMarginTop(double marginTop) {
			_marginTop = marginTop;
			return this;
		}

		public Builder setMarginRight(double marginRight) {
			_marginRight = marginRight;
			return this;
		}

		public Builder setMarginBottom(double marginBottom) {
			_marginBottom = marginBottom;
			return this;
		}

		public Builder setMarginLeft(double marginLeft) {
			_marginLeft = marginLeft;
			return this;
		}

		public SectionStyle build() {
			return new SectionStyle(_pageWidth, _pageHeight, _marginTop, _marginRight, _marginBottom,
					_marginLeft);
		}
	}

	/**
	 * A null argument, including a property absent from JSON, takes the default value.
	 */
	@JsonCreator
	private SectionStyle(@JsonProperty("pageWidth") Double pageWidth,
			@JsonProperty("pageHeight") Double pageHeight,
			@JsonProperty("marginTop") Double marginTop,
			@JsonProperty("marginRight") Double marginRight,
			@JsonProperty("marginBottom") Double marginBottom,
			@JsonProperty("marginLeft") Double marginLeft) {
		_pageWidth = pageWidth == null ? DEFAULT_PAGE_WIDTH : pageWidth;
		_pageHeight = pageHeight == null ? DEFAULT_PAGE_HEIGHT : pageHeight;
		_marginTop = marginTop == null ? DEFAULT_MARGIN : marginTop;
		_marginRight = marginRight == null ? DEFAULT_MARGIN : marginRight;
		_marginBottom = marginBottom == null ? DEFAULT_MARGIN : marginBottom;
		_marginLeft = marginLeft == null ? DEFAULT_MARGIN : marginLeft;
	}

	/**
	 * @return the page width in cm
	 */
	public double getPageWidth() {
		return _pageWidth;
	}

	/**
	 * @return the page height in cm
	 */
	public double getPageHeight() {
		return _pageHeight;
	}

	/**
	 * @return the top margin in cm
	 */
	public double getMarginTop() {
		return _marginTop;
	}

	/**
	 * @return the right margin in cm
	 */
	public double getMarginRight() {
		return _marginRight;
	}

	/**
	 * @return the bottom margin in cm
	 */
	public double getMarginBottom() {
		return _marginBottom;
	}

	/**
	 * @return the left margin in cm
	 */
	public double getMarginLeft() {
		return _marginLeft;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		SectionStyle s = (SectionStyle) o;
		return Double.compare(_pageWidth, s._pageWidth) == 0
				&& Double.compare(_pageHeight, s._pageHeight) == 0
				&& Double.compare(_marginTop, s._marginTop) == 0
				&& Double.compare(_marginRight, s._marginRight) == 0
				&& Double.compare(_marginBottom, s._marginBottom) == 0
				&& Double.compare(_marginLeft, s._marginLeft) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(_pageWidth, _pageHeight, _marginTop, _marginRight, _marginBottom,
				_marginLeft);
	}
}
