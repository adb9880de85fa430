/*
 * Immutable style for a block of text: its block type, alignment, indent and line height. It is
 * created through the Builder or by Jackson through the private annotated constructor. Both enums
 * are read and written in JSON as lowercase names.
 */
package io.obrifen.doc.api.impl.node.style;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The default implementation of {@link DocumentNodeStyle} for the document
 * block text node element.
 * 
 *
 */
public class DefaultDocumentTextBlockNodeStyle extends AbstractDocumentNodeStyle {

	/**
	 * Written as the lowercase constant name, for example H1 as "h1". fromString upper-cases the
	 * input, so "blockquote" reads as BLOCKQUOTE, and null stays null. An unknown name makes
	 * valueOf throw IllegalArgumentException.
	 */
	public static enum Type {
		P, H1, H2, H3, H4, H5, H6, BLOCKQUOTE;

		@Override
		@JsonValue
		public String toString() {
			return super.toString().toLowerCase();
		}

		@JsonCreator
		private static Type fromString(String value) {
			return value == null ? null : Type.valueOf(value.toUpperCase());
		}
	}

	/**
	 * Uses the same lowercase mapping as Type: "justify" reads as JUSTIFY and CENTER is written as
	 * "center".
	 */
	public static enum Align {
		START, LEFT, CENTER, RIGHT, END, JUSTIFY;

		@Override
		@JsonValue
		public String toString() {
			return super.toString().toLowerCase();
		}

		@JsonCreator
		private static Align fromString(String value) {
			return value == null ? null : Align.valueOf(value.toUpperCase());
		}
	}
	
	private final Type _type;
	private final Align _align;
	private final int _indent;
	private final double _lineHeight;
	/**
	 * Fields never set stay at their defaults: type and align null, indent 0 and lineHeight 0.0.
	 * build passes them as they are, with no checks.
	 */
	public static class Builder {
		private Type _type;
		private Align _align;
		private int _indent;
		private double _lineHeight;
		
		public Builder setType(Type type) {
			_type = type;
			return this;
		}
		
		public Builder setAlign(Align align) {
			_align = align;
			return this;
		}
		
		public Builder setIndent(int indent) {
			_indent = indent;
			return this;
		}
		
		public Builder setLineHeight(double lineHeight) {
			_lineHeight = lineHeight;
			return this;
		}
		
		public DefaultDocumentTextBlockNodeStyle build() {
			return new DefaultDocumentTextBlockNodeStyle(
					_type, _align, _indent, _lineHeight				
			);
		}
	}
	
	/**
	 * Private, so it is reached only through the Builder or Jackson. A missing "indent" or
	 * "lineHeight" becomes 0, and a missing "type" or "align" becomes null.
	 */
	@JsonCreator
	private DefaultDocumentTextBlockNodeStyle(@JsonProperty("type") Type type,
			@JsonProperty("align") Align align,
			@JsonProperty("indent") int indent,
			@JsonProperty("lineHeight") double lineHeight) {
		_type = type;
		_align = align;
		_indent = indent;
		_lineHeight = lineHeight;
	}
	
	public Type getType() {
		return _type;
	}
	
	public Align getAlign() {
		return _align;
	}
	
	public int getIndent() {
		return _indent;
	}
	
	public double getLineHeight() {
		return _lineHeight;
	}

}
