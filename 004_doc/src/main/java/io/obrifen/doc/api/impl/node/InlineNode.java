package io.obrifen.doc.api.impl.node;

/**
 * A leaf inside a paragraph: text or an embedded component. It has no children.
 *
 * @param <S> the style type
 */
public abstract class InlineNode<S> extends AbstractDocumentNode<BlockNode<?, ?>, Void, S> {

	protected InlineNode(S style) {
		super(style);
	}
}
