package io.obrifen.doc.api.impl.node;

import io.obrifen.doc.api.DocumentNodeStyle;

import java.util.List;

/**
 * The header of a section's pages, set with {@link SectionNode#setHeader}. Its blocks are edited
 * directly, outside the operations and the history. It has no style.
 */
public class HeaderNode extends ContainerNode<SectionNode, DocumentNodeStyle> {

	static final String TYPE = "header";

	public HeaderNode() {
		super(null);
	}

	public HeaderNode(List<BlockNode<?, ?>> children) {
		super(null, children);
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
