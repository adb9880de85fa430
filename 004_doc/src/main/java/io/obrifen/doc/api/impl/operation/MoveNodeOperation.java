package io.obrifen.doc.api.impl.operation;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.api.DocumentOperation;
import io.obrifen.doc.api.Path;
import io.obrifen.doc.api.impl.node.AbstractDocumentNode;

import org.zkoss.json.JSONObject;

/**
 * Moves the node at the path so that it ends at newPath. newPath is read in the tree after the
 * node has been taken out, so it is the node's path once moved; the reverse swaps the two paths.
 * JSON {@code {"type":"move_node","path":P,"newPath":Q}}.
 */
public class MoveNodeOperation extends AbstractDocumentOperation {

    public static final String TYPE = "move_node";

    private final Path _newPath;

    public MoveNodeOperation(Path path, Path newPath) {
        super(TYPE, path);
        _newPath = newPath;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    protected void applyTo(DocumentModel model) {
        AbstractDocumentNode parent = getNode(model, getPath().getParent());
        Object node = parent.getChild(getPath().getLastIndex());
        parent.removeChild(node);
        AbstractDocumentNode newParent = getNode(model, _newPath.getParent());
        newParent.addChild(_newPath.getLastIndex(), node);
    }

    @Override
    public DocumentOperation reverse() {
        return new MoveNodeOperation(_newPath, getPath());
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        json.put("newPath", toJSON(_newPath));
        return json;
    }
}
