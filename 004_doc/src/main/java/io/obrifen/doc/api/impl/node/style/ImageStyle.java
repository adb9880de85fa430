/*
 * An immutable image style of url and width, made through the Builder, the with methods or
 * Jackson; each path ends in the private constructor, where a null field takes DEFAULT's value
 * once DEFAULT exists.
 */
package io.obrifen.doc.api.impl.node.style;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ImageStyle extends AbstractDocumentNodeStyle {

	private final String _url;
	private final Integer _width;

	public static final ImageStyle DEFAULT;
	// false while DEFAULT itself is being built, so it keeps its own null values
	private static boolean defaultInitialized = false;
	static {
		// Built while defaultInitialized is still false, so the constructor does not read DEFAULT
		// before it is assigned.
		DEFAULT = new ImageStyle.Builder().build();
		defaultInitialized = true;
	}

	public static class Builder {

		private String _url;
		private Integer _width;

		public Builder(){}

		Builder(ImageStyle style) {
			this._url = style._url;
			this._width = style._width;
		}

		public ImageStyle.Builder setWidth(Integer _width) {
			this._width = _width;
			return this;
		}

		public Builder setUrl(String src) {
			this._url =src;
			return this;
		}

		public ImageStyle build() {
			return new ImageStyle(_url, _width);
		}
	}

	@JsonCreator
	private ImageStyle(@JsonProperty("url") String url,
					   @JsonProperty("width") Integer width) {

		this._url = (url == null && defaultInitialized) ? DEFAULT._url : url;
		this._width = (width == null && defaultInitialized) ? DEFAULT._width : width;
	}

	public String getUrl() {
		return _url;
	}

	/**
	 * Copies this style into a Builder so the width is kept, leaving this object unchanged.
	 */
	public ImageStyle withUrl(String src) {
		return new ImageStyle.Builder(this).setUrl(src).build();
	}

	public Integer getWidth() {
		return _width;
	}

	public ImageStyle withWidth(Integer width) {
		return new ImageStyle.Builder(this).setWidth(width).build();
	}
}
