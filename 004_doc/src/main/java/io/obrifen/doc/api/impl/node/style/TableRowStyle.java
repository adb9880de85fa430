package io.obrifen.doc.api.impl.node.style;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The immutable style of a table row: its height in px, or null for a height taken from the
 * content. A property missing from the JSON takes the value of {@link #DEFAULT}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TableRowStyle extends AbstractDocumentNodeStyle {

	private final Double _size;

	/**
	 * No row height.
	 */
	public static final TableRowStyle DEFAULT = new TableRowStyle.Builder().build();

	/**
	 * Builds a {@link TableRowStyle}; properties never set take the value of
	 * {@link TableRowStyle#DEFAULT}.
	 */
	public static class Builder {

		private Double _size;

		/**
		 * Starts from {@link TableRowStyle#DEFAULT}.
		 */
		public Builder() {
		}

		/**
		 * @param size the row height in px, or null for a height taken from the content
		 */
		public Builder setSize(Double size) {
			_size = size;
			return this;
		}

		public TableRowStyle build() {
			return new TableRowStyle(_size);
		}
	}

	@JsonCreator
	private TableRowStyle(@JsonProperty("size") Double size) {
		_size = size;
	}

	/**
	 * @return the row height in px, or null for a height taken from the content
	 */
	public Double getSize() {
		return _size;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		return Objects.equals(_size, ((TableRowStyle) o)._size);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(_size);
	}
}
