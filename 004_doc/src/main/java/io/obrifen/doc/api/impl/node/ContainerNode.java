package io.obrifen.doc.api.impl.node;

import java.util.List;

/**
 * A node holding blocks: a section, a header, a footer or a table cell.
 *
 * @param <P> the parent type
 * @param <S> the style type
 */
public abstract class ContainerNode<P, S> extends AbstractDocumentNode<P, BlockNode<?, ?>, S> {

	protected ContainerNode(S style) {
		super(style);
	}

	protected ContainerNode(S style, List<? extends BlockNode<?, ?>> children) {
		super(style, children);
	}
}
