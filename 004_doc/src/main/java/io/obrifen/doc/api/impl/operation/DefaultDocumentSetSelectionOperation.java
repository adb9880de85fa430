/*
 * Sets the model's selection to a range between two points, anchor and focus, each a node path and
 * a character offset. The operation has no path of its own. When serialized, properties is written
 * as null and newProperties as a map with anchor and focus entries, each holding path and offset.
 * The JSON creator reads that same newProperties shape back. Apply acts only on selectable models
 * whose two paths both lead to text spans, and reverse gives null.
 */
package io.obrifen.doc.api.impl.operation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.api.DocumentNode;
import io.obrifen.doc.api.DocumentSelectableModel;
import io.obrifen.doc.api.impl.node.DefaultDocumentRange;
import io.obrifen.doc.api.impl.node.DefaultDocumentTextSpanNode;

import java.util.Map;

public class DefaultDocumentSetSelectionOperation extends AbstractDocumentOperation {

    static final String TYPE = "SET_SELECTION";

    /**
     * In apply, the anchor becomes the range's start node and the focus its end node.
     */
    private final Point _anchor;
    private final Point _focus;

    /**
     * Jackson builds a Point from a {path, offset} object through its private creator; its
     * annotated getters name the same two keys.
     */
    private static class Point {
        private final int[] _path;
        private final int _offset;

        @JsonCreator
        private Point(@JsonProperty("path") int[] path,
                      @JsonProperty("offset") int offset) {
            _path = path;
            _offset = offset;
        }

        @JsonProperty("path")
        private int[] getPath() {
            return _path;
        }

        @JsonProperty("offset")
        private int getOffset() {
            return _offset;
        }
    }

    public DefaultDocumentSetSelectionOperation(int[] anchorPath, int anchorOffset, int[] focusPath, int focusOffset) {
        // No path is passed; the two points address the nodes instead.
        super(TYPE, null);
        _anchor = new Point(anchorPath, anchorOffset);
        _focus = new Point(focusPath, focusOffset);
    }

    @JsonCreator
    private DefaultDocumentSetSelectionOperation(@JsonProperty("newProperties") Map<String, Point> newProperties) {
        super(TYPE, null);
        // If a key is missing, that point stays null, and the getters and apply then throw
        // NullPointerException.
        _anchor = newProperties.get("anchor");
        _focus = newProperties.get("focus");
    }

    @JsonIgnore
    public int[] getAnchorPath() {
        return _anchor._path;
    }

    @JsonIgnore
    public int getAnchorOffset() {
        return _anchor._offset;
    }

    @JsonIgnore
    public int[] getFocusPath() {
        return _focus._path;
    }

    @JsonIgnore
    public int getFocusOffset() {
        return _focus._offset;
    }

    /**
     * Always serialized as null, because no earlier selection is recorded.
     */
    @JsonProperty("properties")
    private Map<Object, Object> getProperties() {
        return null;
    }

    @JsonProperty("newProperties")
    private Map<Object, Object> getNewProperties() {
        // Map.of rejects null values, so serializing with a null point path throws
        // NullPointerException.
        return Map.of(
                "anchor", Map.of("path", _anchor._path, "offset", _anchor._offset),
                "focus", Map.of("path", _focus._path, "offset", _focus._offset)
        );
    }

    @Override
    public void apply(DocumentModel model) {
        // A model that is not selectable, or a path that lands on a node that is not a text span,
        // leaves the selection unchanged without error.
        if (model instanceof DocumentSelectableModel) {
            final DocumentSelectableModel selectableModel = (DocumentSelectableModel) model;
            final DocumentNode startNode = model.getNode(_anchor._path);
            final DocumentNode endNode = model.getNode(_focus._path);
            if (startNode instanceof DefaultDocumentTextSpanNode && endNode instanceof DefaultDocumentTextSpanNode) {
                selectableModel.setSelection(new DefaultDocumentRange(
                        (DefaultDocumentTextSpanNode) startNode, _anchor._offset,
                        (DefaultDocumentTextSpanNode) endNode, _focus._offset));
            }
        }
    }

    @Override
    public AbstractDocumentOperation reverse() {
        // A selection change has no inverse, so callers of reverse get null and no undo step.
        return null;
    }
}
