package io.obrifen.doc.api.impl.node.style;

import java.util.Arrays;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The immutable style of a table: its left margin and the widths of its grid columns, in px. A
 * property missing from the JSON takes the value of {@link #DEFAULT}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TableStyle extends AbstractDocumentNodeStyle {

	private static final double DEFAULT_MARGIN_LEFT = 0;
	private static final double[] DEFAULT_COL_SIZES = new double[0];

	private final double _marginLeft;
	private final double[] _colSizes;

	/**
	 * No left margin and no column widths.
	 */
	public static final TableStyle DEFAULT = new TableStyle.Builder().build();

	/**
	 * Builds a {@link TableStyle}; properties never set take the value of
	 * {@link TableStyle#DEFAULT}.
	 */
	public static class Builder {

		private Double _marginLeft;
		private double[] _colSizes;

		/**
		 * Starts from {@link TableStyle#DEFAULT}.
		 */
		public Builder() {
		}

		/**
		 * @param marginLeft the left margin in px
		 */
		public Builder setMarginLeft(double marginLeft) {
			_marginLeft = marginLeft;
			return this;
		}

		/**
		 * @param colSizes the column widths in px, copied; null takes no columns
		 */
		public Builder setColSizes(double[] colSizes) {
			_colSizes = colSizes;
			return this;
		}

		public TableStyle build() {
			return new TableStyle(_marginLeft, _colSizes);
		}
	}

	/**
	 * A null argument, including a property absent from JSON, takes the default value. The array
	 * is copied.
	 */
	@JsonCreator
	private TableStyle(@JsonProperty("marginLeft") Double marginLeft,
			@JsonProperty("colSizes") double[] colSizes) {
		_marginLeft = marginLeft == null ? DEFAULT_MARGIN_LEFT : marginLeft;
		_colSizes = colSizes == null ? DEFAULT_COL_SIZES : colSizes.clone();
	}

	/**
	 * @return the left margin in px
	 */
	public double getMarginLeft() {
		return _marginLeft;
	}

	/**
	 * @return a copy of the column widths in px, never null
	 */
	public double[] getColSizes() {
		return _colSizes.clone();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		TableStyle s = (TableStyle) o;
		return Double.compare(_marginLeft, s._marginLeft) == 0 && Arrays.equals(_colSizes, s._colSizes);
	}

	@Override
	public int hashCode() {
		return Objects.hash(_marginLeft, Arrays.hashCode(_colSizes));
	}
}
