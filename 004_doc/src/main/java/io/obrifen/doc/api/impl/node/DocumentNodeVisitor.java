package io.obrifen.doc.api.impl.node;

/**
 * Visits the document nodes, one {@code visit} per node type; a node's
 * {@link AbstractDocumentNode#accept} calls the one for its type. The visits of sections, text,
 * images and components return null unless overridden.
 *
 * @param <R> the result type
 */
public interface DocumentNodeVisitor<R> {

	R visit(RootNode node);

	default R visit(SectionNode node) {
		return null;
	}

	R visit(HeaderNode node);

	R visit(FooterNode node);

	R visit(ParagraphNode node);

	default R visit(TextNode node) {
		return null;
	}

	default R visit(ComponentNode node) {
		return null;
	}

	default R visit(ImageNode node) {
		return null;
	}

	R visit(TableNode node);

	R visit(TableRowNode node);

	R visit(TableCellNode node);
}
