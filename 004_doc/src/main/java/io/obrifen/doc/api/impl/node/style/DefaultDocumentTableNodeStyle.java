/*
 * Immutable style for a whole table: a left margin and one size per column. It is created through
 * the Builder or by Jackson through the private annotated constructor.
 */
package io.obrifen.doc.api.impl.node.style;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The default implementation of {@link DocumentNodeStyle} for the document
 * table node element.
 *
 */
public class DefaultDocumentTableNodeStyle extends AbstractDocumentNodeStyle {

	private final double _marginLeft;
	/**
	 * The array is stored and returned by reference at every step, so changes a caller makes to it
	 * after setColSizes, or to the array from getColSizes, show in the style.
	 */
	private final double[] _colSizes;
	
	public static class Builder {
		private double _marginLeft;
		private double[] _colSizes;
		
		public Builder setMarginLeft(double marginLeft) {
			_marginLeft = marginLeft;
			return this;
		}
		
		public Builder setColSizes(double[] colSizes) {
			_colSizes = colSizes;
			return this;
		}
		
		/**
		 * A margin never set is 0.0 and column sizes never set stay null.
		 */
		public DefaultDocumentTableNodeStyle build() {
			return new DefaultDocumentTableNodeStyle(
					_marginLeft, _colSizes
			);
		}
	}
	
	@JsonCreator
	private DefaultDocumentTableNodeStyle(@JsonProperty("marginLeft") double marginLeft,
			@JsonProperty("colSizes") double[] colSizes) {
		_marginLeft = marginLeft;
		_colSizes = colSizes;
	}
	
	public double getMarginLeft() {
		return _marginLeft;
	}
	
	public double[] getColSizes() {
		return _colSizes;
	}

}
