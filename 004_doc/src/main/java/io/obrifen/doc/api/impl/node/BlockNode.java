package io.obrifen.doc.api.impl.node;

import java.util.List;

/**
 * A block: a node that sits in a {@link ContainerNode} (a section, header, footer or table
 * cell), such as a paragraph, a table or an image.
 *
 * @param <C> the child type
 * @param <S> the style type
 */
public abstract class BlockNode<C, S> extends AbstractDocumentNode<ContainerNode<?, ?>, C, S> {

	protected BlockNode(S style) {
		super(style);
	}

	protected BlockNode(S style, List<? extends C> children) {
		super(style, children);
	}
}
