package io.obrifen.doc.api.impl.operation;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.api.DocumentNode;
import io.obrifen.doc.api.DocumentOperation;
import io.obrifen.doc.api.Path;
import io.obrifen.doc.api.impl.node.AbstractDocumentNode;
import io.obrifen.doc.api.impl.node.DefaultDocumentNodeFactory;

import org.zkoss.json.JSONObject;

/**
 * Removes the node at the path. The removed node is kept, so the reverse inserts that same node
 * again. JSON {@code {"type":"REMOVE_NODE","path":P,"node":N}}.
 */
public class RemoveNodeOperation extends AbstractDocumentOperation {

    public static final String TYPE = "REMOVE_NODE";

    private DocumentNode<?, ?, ?> _node;

    /**
     * @param path the path of the node to remove
     * @param node the node at path (from JSON: a copy; the node actually removed replaces it)
     */
    public RemoveNodeOperation(Path path, DocumentNode<?, ?, ?> node) {
        super(TYPE, path);
        _node = node;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    protected void applyTo(DocumentModel model) {
        AbstractDocumentNode parent = getNode(model, getPath().getParent());
        Object child = parent.getChild(getPath().getLastIndex());
        parent.removeChild(child);
        _node = (DocumentNode<?, ?, ?>) child;
    }

    @Override
    public DocumentOperation reverse() {
        return new InsertNodeOperation(getPath(), _node);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        if (_node != null) {
            json.put("node", DefaultDocumentNodeFactory.toJSON(_node));
        }
        return json;
    }
}
