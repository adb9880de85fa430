/*
 * Merges the child at the path's last index into the sibling before it, under the parent found at
 * the rest of the path. Apply never reads the position and properties; they are kept so reverse
 * can build the matching split operation.
 */
package io.obrifen.doc.api.impl.operation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.api.impl.node.AbstractDocumentNode;

import java.util.Arrays;
import java.util.Map;

public class DefaultDocumentMergeChildOperation extends AbstractDocumentOperation {

    static final String TYPE = "MERGE_NODE";

    private final int _position;
    private final Map<Object, Object> _properties;

    @JsonCreator
    public DefaultDocumentMergeChildOperation(@JsonProperty("path") int[] path,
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
        final int[] path = getPath().clone();
        final int index = path[path.length - 1];
        final AbstractDocumentNode parent = (AbstractDocumentNode) model.getNode(Arrays.copyOf(path, path.length - 1));
        // The child at index is folded into the one at index - 1, so index 0 has no previous
        // sibling to merge into.
        parent.mergeChildToPreviousChild(index);
    }

    @Override
    public AbstractDocumentOperation reverse() {
        final int[] path = getPath().clone();
        // For path {0, 3} the merged node sits at {0, 2}, so the split targets {0, 2} and
        // recreates a node at {0, 3}; decrementing a clone leaves this operation's path unchanged.
        path[path.length - 1]--;
        return new DefaultDocumentSplitChildOperation(path, _position, _properties);
    }
}
