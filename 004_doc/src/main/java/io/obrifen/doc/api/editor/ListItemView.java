/*
 * A ParagraphView for one item of a ListView. It keeps the list's root view and reads the indent
 * and the list style type from the node's current style on every call.
 */
package io.obrifen.doc.api.editor;

import io.obrifen.doc.api.impl.node.ParagraphNode;
import io.obrifen.doc.api.impl.node.style.ParagraphStyle;

public class ListItemView extends ParagraphView {
    private final ListView _root;

    public ListItemView(ListView root, ParagraphNode node) {
        super(node);
        _root = root;
    }

    public ListView getRoot() {
        return _root;
    }

    public int getIndent() {
        return getNode().getStyle().getIndent();
    }

    public ParagraphStyle.ListStyleType getListStyleType() {
        return getNode().getStyle().getListStyleType();
    }
}
