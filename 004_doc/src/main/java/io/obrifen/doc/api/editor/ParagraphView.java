package io.obrifen.doc.api.editor;

import io.obrifen.doc.api.impl.node.ParagraphNode;

/**
 * A read-only view on one paragraph.
 */
public class ParagraphView {
    private final ParagraphNode _node;

    /**
     * A view on the paragraph.
     */
    public ParagraphView(ParagraphNode node) {
        _node = node;
    }

    /**
     * Returns the paragraph this view is on.
     */
    public ParagraphNode getNode() {
        return _node;
    }
}
