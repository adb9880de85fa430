/*
 * Immutable style for a table row that holds a single size, set through the Builder or read by
 * Jackson through the private constructor.
 */
package io.obrifen.doc.api.impl.node.style;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The default implementation of {@link DocumentNodeStyle} for the document
 * table row node element.
 *
 */
public class DefaultDocumentTableRowNodeStyle extends AbstractDocumentNodeStyle {

	/**
	 * 0.0 when the Builder's setSize is never called or the JSON has no "size".
	 */
	private final double _size;
	
	public static class Builder {
		private double _size;
		
		public Builder setSize(double size) {
			_size = size;
			return this;
		}
		
		public DefaultDocumentTableRowNodeStyle build() {
			return new DefaultDocumentTableRowNodeStyle(
					_size
			);
		}
	}
	
	@JsonCreator
	private DefaultDocumentTableRowNodeStyle(@JsonProperty("size") double size) {
		_size = size;
	}
	
	public double getSize() {
		return _size;
	}

}
