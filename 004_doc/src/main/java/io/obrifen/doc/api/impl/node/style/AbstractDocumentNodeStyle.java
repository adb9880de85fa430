package io.obrifen.doc.api.impl.node.style;

import io.obrifen.doc.api.DocumentNodeStyle;

/**
 * The base class of the node styles. It declares no property of its own, so a subclass's JSON
 * holds only the subclass's properties.
 */
public abstract class AbstractDocumentNodeStyle implements DocumentNodeStyle {

	/**
	 * Creates the style base.
	 */
	protected AbstractDocumentNodeStyle() {
	}
}
