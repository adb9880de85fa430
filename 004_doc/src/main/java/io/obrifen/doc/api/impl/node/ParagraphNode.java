/*
 * A block whose children are inline nodes; the constructors without a style fall back to
 * ParagraphStyle.DEFAULT, and each one ends in the three-argument constructor.
 */
package io.obrifen.doc.api.impl.node;

import io.obrifen.doc.api.impl.node.style.ParagraphStyle;

import java.util.List;

/**
 * A paragraph or heading (by {@link ParagraphStyle#getType()}) holding text and component
 * nodes.
 */
public class ParagraphNode extends BlockNode<InlineNode<?>, ParagraphStyle> {

	static final String TYPE = "p";

	/**
	 * Null children leave the paragraph empty; DefaultDocumentNodeFactory builds empty paragraphs
	 * through this constructor.
	 */
	public ParagraphNode() {
		this(ParagraphStyle.DEFAULT, null);
	}

	public ParagraphNode(List<InlineNode<?>> children) {
		this(ParagraphStyle.DEFAULT, children);
	}

	public ParagraphNode(ParagraphStyle style, List<InlineNode<?>> children) {
		super(style, children);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public <R> R accept(DocumentNodeVisitor<R> visitor) {
		return visitor.visit(this);
	}
}
