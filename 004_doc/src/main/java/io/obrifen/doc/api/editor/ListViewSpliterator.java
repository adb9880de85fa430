/*
 * Walks every paragraph under a root node, in the order DocumentNodeLazyIterator yields them, and
 * emits a ListView for each paragraph that starts a list. A paragraph with a list style type is
 * folded into the current list when it shares the remembered root's parent, has only paragraphs
 * between it and that root, and is deeper, or is at the same indent with the same type. A
 * paragraph without a type clears the remembered root. The spliterator cannot be split and reports
 * an unknown size.
 */
package io.obrifen.doc.api.editor;

import io.obrifen.doc.api.DocumentNode;
import io.obrifen.doc.api.impl.node.BlockNode;
import io.obrifen.doc.api.impl.node.ContainerNode;
import io.obrifen.doc.api.impl.node.DocumentNodeLazyIterator;
import io.obrifen.doc.api.impl.node.ParagraphNode;
import io.obrifen.doc.api.impl.node.style.ParagraphStyle;

import java.util.Iterator;
import java.util.Spliterator;
import java.util.function.Consumer;

class ListViewSpliterator implements Spliterator<ListView> {
    /**
     * The iterator is lazy, so each tryAdvance pulls only as many paragraphs as it needs.
     */
    private final Iterator<ParagraphNode> _nodeIterator;

    /**
     * Holds the root of the list currently being followed; it is null after a paragraph with no
     * list type.
     */
    private ParagraphNode _lastRootListViewNode;

    public ListViewSpliterator(DocumentNode root) {
        _nodeIterator = new DocumentNodeLazyIterator(root).stream()
                .filter(ParagraphNode.class::isInstance)
                .map(ParagraphNode.class::cast)
                .iterator();
    }

    @Override
    public boolean tryAdvance(Consumer<? super ListView> action) {
        while (_nodeIterator.hasNext()) {
            ParagraphNode node = _nodeIterator.next();
            ParagraphStyle.ListStyleType currentType = node.getStyle().getListStyleType();


            if (currentType != null) {
                boolean isSameParent = false;
                // A paragraph in a different parent, or the first one after a reset, becomes the
                // root and is emitted straight away.
                if (_lastRootListViewNode != null && _lastRootListViewNode.getParent() == node.getParent()) {
                    isSameParent = true;
                } else {
                    _lastRootListViewNode = node;
                }

                // same parent, we have to find nearest list view then check they are in the same list view
                if (isSameParent) {
                    // Scans the parent's children from the start each time to find the root, then
                    // continues toward the node.
                    Iterator<BlockNode<?, ?>> childrenIterator = ((ContainerNode) _lastRootListViewNode.getParent()).getChildren().iterator();
                    while (childrenIterator.hasNext()) {
                        BlockNode<?, ?> child = childrenIterator.next();
                        if (child == _lastRootListViewNode) {
                            break;
                        }
                    }
                    boolean isSubListView = true;
                    while (childrenIterator.hasNext()) {
                        BlockNode<?, ?> child = childrenIterator.next();
                        if (child == node) {
                            break;
                        }
                        // A non-paragraph block between the root and the node breaks the run, so
                        // the node starts a new list.
                        if (!(child instanceof ParagraphNode)) {
                            isSubListView = false;
                            break;
                        }
                    }
                    // A deeper paragraph in an unbroken run is folded in, and so is one of the
                    // root's type at the root's indent (a next item, as ListView.getItems counts
                    // it). Anything else starts a new ListView and becomes the new root.
                    int rootIndent = _lastRootListViewNode.getStyle().getIndent();
                    // Example: for a root at indent 0, a node at indent 1 of any type is folded
                    // in. A node at indent 0 of the same type is folded in too, while one of
                    // another type is emitted and becomes the root.
                    if (isSubListView && (node.getStyle().getIndent() > rootIndent || (node.getStyle().getIndent() == rootIndent
                            && currentType == _lastRootListViewNode.getStyle().getListStyleType()))) {
                        continue;
                    }
                    _lastRootListViewNode = node;
                }
                action.accept(new ListView(node));
                return true;
            }
            // Because a non-list paragraph clears the root, the next list paragraph starts fresh,
            // even under the same parent.
            _lastRootListViewNode = null;
        }
        return false;
    }

    @Override
    public Spliterator<ListView> trySplit() {
        return null; // ListView cannot be split
    }

    @Override
    public long estimateSize() {
        // Long.MAX_VALUE is the Spliterator convention for a size that is unknown.
        return Long.MAX_VALUE;
    }

    @Override
    public int characteristics() {
        return 0; // No specific characteristics
    }
}
