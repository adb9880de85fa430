/*
 * Splits the child at the path's last index at a given position, with the new piece placed after
 * it. The parent found at the rest of the path does the split. The node at the next index then has
 * its style set from the properties map through the style factory, using that node's class.
 * Reverse merges that next node back, pairing with the merge operation.
 */
package io.obrifen.doc.api.impl.operation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.api.DocumentNode;
import io.obrifen.doc.api.impl.node.AbstractDocumentNode;
import io.obrifen.doc.api.impl.node.style.DefaultDocumentNodeStyleFactory;

import java.util.Arrays;
import java.util.Map;

public class DefaultDocumentSplitChildOperation extends AbstractDocumentOperation {

    static final String TYPE = "SPLIT_NODE";

    private final int _position;
    private final Map<Object, Object> _properties;

    @JsonCreator
    public DefaultDocumentSplitChildOperation(@JsonProperty("path") int[] path,
                                              @JsonProperty("position") int position,
                                              @JsonProperty("properties") Map<Object, Object> properties) {
        super(TYPE, path);
        _position = position;
        _properties = properties;
    }

    public int getPosition() {
        return _position;
    }

    public Map<Object, Object> getProperties() {
        return _properties;
    }

    @Override
    public void apply(DocumentModel model) {
        // The clone lets the index be bumped below without changing the array getPath returned.
        final int[] path = getPath().clone();
        final int index = path[path.length - 1];
        final AbstractDocumentNode parent = (AbstractDocumentNode) model.getNode(Arrays.copyOf(path, path.length - 1));
        parent.splitChildToPreviousChild(index, _position);
        // For path {0, 2} the node styled is at {0, 3}, the piece produced by the split.
        path[path.length - 1]++;
        final DocumentNode node = model.getNode(path);
        // This replaces the new node's style wholesale with the one built from _properties for its
        // class.
        node.setStyle(DefaultDocumentNodeStyleFactory.create(_properties, node.getClass()));
    }

    @Override
    public AbstractDocumentOperation reverse() {
        final int[] path = getPath().clone();
        // A split at {0, 2} is undone by merging {0, 3} into {0, 2}; that merge's reverse steps
        // back down to {0, 2}, so the pair round-trips.
        path[path.length - 1]++;
        return new DefaultDocumentMergeChildOperation(path, _position, _properties);
    }
}
