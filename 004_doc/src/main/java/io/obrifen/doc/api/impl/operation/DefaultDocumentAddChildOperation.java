/*
 * Inserts a given node as a child of the node found at all but the last path element, at the index
 * given by that last element. When deserialized, the node is rebuilt from a plain map by the node
 * factory. Reverse yields a remove-child operation at the same path that carries the same node.
 */
package io.obrifen.doc.api.impl.operation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.api.DocumentNode;
import io.obrifen.doc.api.impl.node.DefaultDocumentNodeFactory;

import java.util.Arrays;
import java.util.Map;

public class DefaultDocumentAddChildOperation extends AbstractDocumentOperation {

    static final String TYPE = "INSERT_NODE";

    private final DocumentNode _node;

    public DefaultDocumentAddChildOperation(int[] path, DocumentNode node) {
        super(TYPE, path);
        _node = node;
    }

    @JsonCreator
    private DefaultDocumentAddChildOperation(@JsonProperty("path") int[] path,
                                             @JsonProperty("node") Map<?, ?> node) {
        this(path, DefaultDocumentNodeFactory.create(node));
    }

    public DocumentNode getNode() {
        return _node;
    }

    @Override
    public void apply(DocumentModel model) {
        final int[] path = getPath();
        // For path {0, 2} the parent is the node at {0} and the new node becomes its child at
        // index 2; an empty path throws ArrayIndexOutOfBoundsException here.
        final int index = path[path.length - 1];
        final DocumentNode parent = model.getNode(Arrays.copyOf(path, path.length - 1));
        parent.addChild(index, _node);
    }

    @Override
    public AbstractDocumentOperation reverse() {
        return new DefaultDocumentRemoveChildOperation(getPath(), _node);
    }
}
