package io.obrifen.doc.api.editor;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.api.DocumentNode;
import io.obrifen.doc.api.DocumentRange;
import io.obrifen.doc.api.DocumentSelectableModel;
import io.obrifen.doc.api.Point;
import io.obrifen.doc.api.impl.node.InlineNode;
import io.obrifen.doc.api.impl.node.ParagraphNode;
import io.obrifen.doc.api.impl.node.TextNode;
import io.obrifen.doc.api.impl.node.style.ParagraphStyle;
import io.obrifen.doc.api.impl.node.style.TextStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * What the selection of a document covers, taken when the view is made: its ends in document
 * order, the text nodes with selected characters (for a caret, the text node holding it) and the
 * paragraphs it touches.
 */
public class SelectionView {
    private final DocumentRange _range;
    private final List<InlineNode<?>> _leaves;
    private final int _startIndex;
    private final int _startOffset;
    private final int _endIndex;
    private final int _endOffset;

    private SelectionView(DocumentRange range, List<InlineNode<?>> leaves, int startIndex, int startOffset, int endIndex, int endOffset) {
        _range = range;
        _leaves = leaves;
        _startIndex = startIndex;
        _startOffset = startOffset;
        _endIndex = endIndex;
        _endOffset = endOffset;
    }

    /**
     * Returns the view of the model's selection, or null if the model has none or its points are
     * not at inline nodes of the document.
     */
    static SelectionView of(DocumentModel model) {
        if (!(model instanceof DocumentSelectableModel)) {
            return null;
        }
        DocumentRange range = ((DocumentSelectableModel) model).getSelection();
        if (range == null || range.getStartPoint() == null || range.getEndPoint() == null) {
            return null;
        }
        List<InlineNode<?>> leaves = new ArrayList<>();
        collectLeaves(model.getRoot(), leaves);
        int startIndex = indexOf(leaves, model, range.getStartPoint());
        int endIndex = indexOf(leaves, model, range.getEndPoint());
        if (startIndex < 0 || endIndex < 0) {
            return null;
        }
        int startOffset = clamp(leaves.get(startIndex), range.getStartPoint().getOffset());
        int endOffset = clamp(leaves.get(endIndex), range.getEndPoint().getOffset());
        // The points may come in either order.
        if (startIndex > endIndex || (startIndex == endIndex && startOffset > endOffset)) {
            return new SelectionView(range, leaves, endIndex, endOffset, startIndex, startOffset);
        }
        return new SelectionView(range, leaves, startIndex, startOffset, endIndex, endOffset);
    }

    private static void collectLeaves(DocumentNode<?, ?, ?> node, List<InlineNode<?>> leaves) {
        for (Object child : node.getChildren()) {
            if (node instanceof ParagraphNode) {
                leaves.add((InlineNode<?>) child);
            } else if (child instanceof DocumentNode) {
                collectLeaves((DocumentNode<?, ?, ?>) child, leaves);
            }
        }
    }

    /**
     * Keeps an offset inside the text of a text node.
     */
    private static int clamp(InlineNode<?> leaf, int offset) {
        return leaf instanceof TextNode ? Math.max(0, Math.min(offset, ((TextNode) leaf).getText().length())) : offset;
    }

    private static int indexOf(List<InlineNode<?>> leaves, DocumentModel model, Point point) {
        DocumentNode<?, ?, ?> node = point.getPath() == null ? null : model.getNode(point.getPath());
        for (int i = 0; i < leaves.size(); i++) {
            if (leaves.get(i) == node) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns true when the selection is not a caret.
     */
    public boolean isRange() {
        return !Objects.equals(_range.getStartPoint(), _range.getEndPoint());
    }

    /**
     * Tells whether the getter gives the same value, neither null nor false, for every text node
     * in the selection: for a boolean getter, whether it is true for all of them.
     */
    public <T> boolean allTextStylesMatched(Function<TextStyle, T> getter) {
        List<TextNode> nodes = getTextNodes();
        if (nodes.isEmpty()) {
            return false;
        }
        T first = getter.apply(nodes.get(0).getStyle());
        if (first == null || Boolean.FALSE.equals(first)) {
            return false;
        }
        for (TextNode node : nodes) {
            if (!first.equals(getter.apply(node.getStyle()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the value the getter gives for the first text node in the selection, or null if
     * there is none.
     */
    public <T> T getStartTextNodeStyle(Function<TextStyle, T> getter) {
        List<TextNode> nodes = getTextNodes();
        return nodes.isEmpty() ? null : getter.apply(nodes.get(0).getStyle());
    }

    /**
     * Returns the value the getter gives for the paragraph where the selection starts.
     */
    public <T> T getStartParagraphStyle(Function<ParagraphStyle, T> getter) {
        return getter.apply(getParagraphs().get(0).getStyle());
    }

    /**
     * Returns the end point, the last in document order.
     */
    Point getEndPoint() {
        return Point.of(_leaves.get(_endIndex).getModel().getPath(_leaves.get(_endIndex)), _endOffset);
    }

    /**
     * Returns the text nodes holding selected characters, each with the selected part as
     * {from, to} offsets; for a caret, the text node holding it with an empty part.
     */
    List<Object[]> getTextParts() {
        List<Object[]> parts = new ArrayList<>();
        for (int i = _startIndex; i <= _endIndex; i++) {
            if (_leaves.get(i) instanceof TextNode) {
                TextNode node = (TextNode) _leaves.get(i);
                int from = i == _startIndex ? _startOffset : 0;
                int to = i == _endIndex ? _endOffset : node.getText().length();
                if (from < to) {
                    parts.add(new Object[]{node, from, to});
                }
            }
        }
        // A caret, or a range holding no character, counts the text node at the start.
        if (parts.isEmpty() && _leaves.get(_startIndex) instanceof TextNode) {
            parts.add(new Object[]{_leaves.get(_startIndex), _startOffset, _startOffset});
        }
        return parts;
    }

    private List<TextNode> getTextNodes() {
        List<TextNode> nodes = new ArrayList<>();
        for (Object[] part : getTextParts()) {
            nodes.add((TextNode) part[0]);
        }
        return nodes;
    }

    /**
     * Returns the paragraphs the selection touches, in document order; never empty.
     */
    List<ParagraphNode> getParagraphs() {
        List<ParagraphNode> paragraphs = new ArrayList<>();
        for (int i = _startIndex; i <= _endIndex; i++) {
            ParagraphNode paragraph = (ParagraphNode) _leaves.get(i).getParent();
            // The leaves of one paragraph come one after another.
            if (paragraphs.isEmpty() || paragraphs.get(paragraphs.size() - 1) != paragraph) {
                paragraphs.add(paragraph);
            }
        }
        return paragraphs;
    }
}
