package io.obrifen.doc.api.editor;

import io.obrifen.doc.api.impl.node.BlockNode;
import io.obrifen.doc.api.impl.node.ContainerNode;
import io.obrifen.doc.api.impl.node.ParagraphNode;
import io.obrifen.doc.api.impl.node.style.ParagraphStyle;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.Optional;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * A list rooted at one paragraph. Items and sub-lists are found among that paragraph's following
 * siblings in the same container.
 */
public class ListView extends ParagraphView {

    public ListView(ParagraphNode node) {
        super(node);
    }

    /**
     * Returns a stream of ListItemView objects that represent the items of this list.
     * <p>
     * The stream starts with the root paragraph of this list and continues over the following sibling paragraphs
     * of the same list style type, skipping sub-lists. It stops at a non-paragraph node or at a paragraph
     * indented less than this list.
     *
     * @return a Stream of ListItemView objects
     */
    public Stream<ListItemView> getItems() {
        return StreamSupport.stream(new ListItemSpliterator(this), false);
    }

    /**
     * Returns the indentation level of this list.
     *
     * @return the indentation level of this list
     */
    public int getIndent() {
        return getNode().getStyle().getIndent();
    }

    /**
     * Returns the list style type of this list.
     *
     * @return the list style type of this list
     */
    public ParagraphStyle.ListStyleType getListStyleType() {
        return getNode().getStyle().getListStyleType();
    }

    /**
     * Returns a stream of `ListView` objects that represent sub-lists of the current list view.
     * <p>
     * This method iterates over the current list view's sibling nodes and identifies sub-lists by checking their indentation level. A sub-list is defined as a list with
     * an indentation level that is greater than the current list view and a different list style type.
     *
     * @return a stream of `ListView` objects representing sub-lists of the current list view
     */
    public Stream<ListView> getSubLists() {
        return StreamSupport.stream(new SubListSpliterator(getNode()), false);
    }

    private static class ListItemSpliterator implements Spliterator<ListItemView> {
        private final ListIterator<BlockNode<?, ?>> _nodeIterator;
        private ParagraphStyle.ListStyleType _rootListStyleType;
        private int _level;
        private final ListView _root;

        public ListItemSpliterator(ListView root) {
            _root = root;
            ParagraphNode node = root.getNode();
            _rootListStyleType = node.getStyle().getListStyleType();
            _level = node.getStyle().getIndent();
            // Leaves the iterator just before the root, so the first item returned is the root
            // itself. If the root were not among the children, it would land on the last child
            // instead.
            _nodeIterator = ((ContainerNode) node.getParent()).getChildren().listIterator();
            while (_nodeIterator.hasNext() && _nodeIterator.next() != node) ;
            _nodeIterator.previous();
        }

        @Override
        public boolean tryAdvance(Consumer<? super ListItemView> action) {
            // Skip state lives only within one call. Each tryAdvance starts with no sub-list being
            // skipped.
            Optional<Integer> ignoreSubListIndent = Optional.empty();
            while (_nodeIterator.hasNext()) {
                BlockNode<?, ?> next = _nodeIterator.next();
                if (!(next instanceof ParagraphNode)) {
                    break;
                }
                ParagraphNode paragraphNode = ((ParagraphNode) next);
                ParagraphStyle style = paragraphNode.getStyle();
                int indent = style.getIndent();
                // Paragraphs deeper than the skipped sub-list's opening indent belong to that
                // sub-list.
                if (ignoreSubListIndent.isPresent() && indent > ignoreSubListIndent.get()) {
                    continue;
                }
                // Type is checked before indent. Any paragraph of another type, including one with
                // no list type, is skipped rather than ending the walk, whatever its indent.
                if (style.getListStyleType() != _rootListStyleType) {
                    ignoreSubListIndent = Optional.of(indent);
                    continue;
                }
                // Same-type paragraphs deeper than the root also count as items. A shallower one
                // ends the list.
                if (indent >= _level) {
                    action.accept(new ListItemView(_root, paragraphNode));
                    return true;
                }
                break;
            }
            return false;
        }

        @Override
        public Spliterator<ListItemView> trySplit() {
            return null; // ListView cannot be split
        }

        @Override
        public long estimateSize() {
            // Long.MAX_VALUE tells the stream the size is unknown.
            return Long.MAX_VALUE;
        }

        @Override
        public int characteristics() {
            return 0; // No specific characteristics
        }
    }

    private static class SubListSpliterator implements Spliterator<ListView> {
        private final Iterator<BlockNode<?, ?>> _nodeIterator;
        private ParagraphStyle.ListStyleType _rootListStyleType;
        private ParagraphNode _currentSubListRootNode;
        private int _level;

        /**
         * Unlike ListItemSpliterator, the iterator is left past the root, so the root itself is
         * never examined.
         */
        public SubListSpliterator(ParagraphNode root) {
            _nodeIterator = ((ContainerNode) root.getParent()).getChildren().listIterator();
            _rootListStyleType = root.getStyle().getListStyleType();
            _level = root.getStyle().getIndent();
            while (_nodeIterator.hasNext() && _nodeIterator.next() != root) ;
        }

        @Override
        public boolean tryAdvance(Consumer<? super ListView> action) {
            while (_nodeIterator.hasNext()) {
                BlockNode<?, ?> block = _nodeIterator.next();
                if (!(block instanceof ParagraphNode)) {
                    break;
                }
                ParagraphNode paragraph = (ParagraphNode) block;
                ParagraphStyle paragraphStyle = paragraph.getStyle();
                int indent = paragraphStyle.getIndent();
                ParagraphStyle.ListStyleType listType = paragraphStyle.getListStyleType();
                // A paragraph deeper than the open sub-list root belongs to it, and a shallower
                // one closes it. One at equal indent keeps it open and is not reported.
                if (_currentSubListRootNode != null) {
                    int currentIndent = _currentSubListRootNode.getStyle().getIndent();
                    if (indent > currentIndent) {
                        continue;
                    }
                    if (indent < currentIndent) {
                        _currentSubListRootNode = null;
                    }
                }
                // Anything at or above the root's indent ends the search, even inside a sub-list.
                if (indent <= _level) {
                    break;
                }
                // Only a paragraph whose type differs from the root's opens a sub-list. Deeper
                // same-type paragraphs pass without being reported. An open sub-list persists
                // across calls.
                if (_currentSubListRootNode == null && listType != _rootListStyleType) {
                    _currentSubListRootNode = paragraph;
                    action.accept(new ListView(_currentSubListRootNode));
                    return true;
                }
            }
            return false;
        }

        @Override
        public Spliterator<ListView> trySplit() {
            return null; // ListView cannot be split
        }

        @Override
        public long estimateSize() {
            return Long.MAX_VALUE;
        }

        @Override
        public int characteristics() {
            return 0; // No specific characteristics
        }
    }
}
