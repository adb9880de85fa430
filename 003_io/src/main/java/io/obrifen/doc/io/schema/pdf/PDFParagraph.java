/*
 * Holds a paragraph block's text nodes in the order they were added, with its indent and
 * line-height multiplier.
 */
package io.obrifen.doc.io.schema.pdf;

import io.obrifen.doc.api.impl.node.TextNode;

import java.util.ArrayList;
import java.util.List;

public class PDFParagraph extends PDFBlock {

	private List<TextNode> _textNodes = new ArrayList<>();
	private float _indent;
	/**
	 * Defaults to 1; if passed to PDFLine as its line height, this gives zero leading.
	 */
	private float _lineHeight = 1f;

	public List<TextNode> getTextNodes() {
		return _textNodes;
	}

	public void addTextNode(TextNode textNode){
		_textNodes.add(textNode);
	}

	public float getIndent() {
		return _indent;
	}

	public void setIndent(float indent) {
		this._indent = indent;
	}

	public float getLineHeight() {
		return _lineHeight;
	}

	public void setLineHeight(float lineHeight) {
		this._lineHeight = lineHeight;
	}

}
