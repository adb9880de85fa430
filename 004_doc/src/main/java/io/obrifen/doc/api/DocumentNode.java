package io.obrifen.doc.api;

import java.util.List;

/**
 * A node of a document tree.
 *
 * @param <P> the parent type
 * @param <C> the child type
 * @param <S> the style type
 */
public interface DocumentNode<P, C, S> {
    /**
     * @return the type name used in JSON, e.g. {@code p} or {@code text}
     */
    String getType();

    /**
     * @return the parent node, or null if detached (or the root)
     */
    P getParent();

    /**
     * @return the children, in order
     */
    List<C> getChildren();

    /**
     * @return the style, never null for styled nodes
     */
    S getStyle();
}
