package io.obrifen.doc.api.impl.node.style;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The immutable style of a component node: the size of the spot the component takes in the text,
 * in px. A property missing from the JSON takes the value of {@link #DEFAULT}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ComponentStyle extends AbstractDocumentNodeStyle {

	private static final double DEFAULT_WIDTH = 100;
	private static final double DEFAULT_HEIGHT = 40;

	private final double _width;
	private final double _height;

	/**
	 * 100px wide and 40px high.
	 */
	public static final ComponentStyle DEFAULT = new ComponentStyle.Builder().build();

	/**
	 * Builds a {@link ComponentStyle}; properties never set take the value of
	 * {@link ComponentStyle#DEFAULT}.
	 */
	public static class Builder {

		private Double _width;
		private Double _height;

		/**
		 * Starts from {@link ComponentStyle#DEFAULT}.
		 */
		public Builder() {
		}

		/**
		 * @param width the width in px
		 */
		public Builder setWidth(double width) {
			_width = width;
			return this;
		}

		/**
		 * @param height the height in px
		 */
		public Builder setHeight(double height) {
			_height = height;
			return this;
		}

		public ComponentStyle build() {
			return new ComponentStyle(_width, _height);
		}
	}

	/**
	 * A null argument, including a property absent from JSON, takes the default value.
	 */
	@JsonCreator
	private ComponentStyle(@JsonProperty("width") Double width,
			@JsonProperty("height") Double height) {
		_width = width == null ? DEFAULT_WIDTH : width;
		_height = height == null ? DEFAULT_HEIGHT : height;
	}

	/**
	 * @return the width in px
	 */
	public double getWidth() {
		return _width;
	}

	/**
	 * @return the height in px
	 */
	public double getHeight() {
		return _height;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		ComponentStyle s = (ComponentStyle) o;
		return Double.compare(_width, s._width) == 0 && Double.compare(_height, s._height) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(_width, _height);
	}
}
