/*
 * Removes the child at the last path index from the parent found at the rest of the path.
 * removeChild needs only the index, but the removed node is still carried (rebuilt from a map by
 * the node factory when deserialized) so reverse can build an add-child operation at the same path
 * that reinserts it.
 */
package io.obrifen.doc.api.impl.operation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.api.DocumentNode;
import io.obrifen.doc.api.impl.node.DefaultDocumentNodeFactory;

import java.util.Arrays;
import java.util.Map;

public class DefaultDocumentRemoveChildOperation extends AbstractDocumentOperation {

    static final String TYPE = "REMOVE_NODE";

    private final DocumentNode _node;

    public DefaultDocumentRemoveChildOperation(int[] path, DocumentNode node) {
        super(TYPE, path);
        _node = node;
    }

    @JsonCreator
    private DefaultDocumentRemoveChildOperation(@JsonProperty("path") int[] path,
                                                @JsonProperty("node") Map<?, ?> node) {
        this(path, DefaultDocumentNodeFactory.create(node));
    }

    public DocumentNode getNode() {
        return _node;
    }

    @Override
    public void apply(DocumentModel model) {
        final int[] path = getPath();
        // For path {1, 0} the first child of the node at {1} is removed; the stored node is not
        // compared with the child actually there.
        final int index = path[path.length - 1];
        final DocumentNode parent = model.getNode(Arrays.copyOf(path, path.length - 1));
        parent.removeChild(index);
    }

    @Override
    public AbstractDocumentOperation reverse() {
        return new DefaultDocumentAddChildOperation(getPath(), _node);
    }
}
