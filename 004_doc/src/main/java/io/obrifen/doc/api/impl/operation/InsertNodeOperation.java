package io.obrifen.doc.api.impl.operation;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.api.DocumentNode;
import io.obrifen.doc.api.DocumentOperation;
import io.obrifen.doc.api.Path;
import io.obrifen.doc.api.impl.node.AbstractDocumentNode;
import io.obrifen.doc.api.impl.node.DefaultDocumentNodeFactory;

import org.zkoss.json.JSONObject;

/**
 * Inserts a node at the path: the path's last index is the index in the parent, the indexes
 * before it locate the parent. JSON {@code {"type":"INSERT_NODE","path":P,"node":N}}.
 */
public class InsertNodeOperation extends AbstractDocumentOperation {

    public static final String TYPE = "INSERT_NODE";

    private final DocumentNode<?, ?, ?> _node;

    /**
     * @param path the path of the node once inserted
     * @param node a detached node
     */
    public InsertNodeOperation(Path path, DocumentNode<?, ?, ?> node) {
        super(TYPE, path);
        _node = node;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    protected void applyTo(DocumentModel model) {
        AbstractDocumentNode parent = getNode(model, getPath().getParent());
        parent.addChild(getPath().getLastIndex(), _node);
    }

    @Override
    public DocumentOperation reverse() {
        return new RemoveNodeOperation(getPath(), _node);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        json.put("node", DefaultDocumentNodeFactory.toJSON(_node));
        return json;
    }
}
