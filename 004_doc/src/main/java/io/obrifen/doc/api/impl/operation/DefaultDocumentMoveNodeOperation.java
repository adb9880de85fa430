/*
 * Moves a node from the path to newPath by delegating to DefaultDocumentModel.moveNode. Reverse
 * swaps the two paths.
 */
package io.obrifen.doc.api.impl.operation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.api.impl.model.DefaultDocumentModel;

public class DefaultDocumentMoveNodeOperation extends AbstractDocumentOperation {

    static final String TYPE = "MOVE_NODE";

    private final int[] _newPath;

    @JsonCreator
    public DefaultDocumentMoveNodeOperation(@JsonProperty("path") int[] path,
                                            @JsonProperty("newPath") int[] newPath) {
        super(TYPE, path);
        _newPath = newPath;
    }

    public int[] getNewPath() {
        return _newPath;
    }

    @Override
    public void apply(DocumentModel model) {
        // Any other DocumentModel implementation is skipped silently, so apply leaves such a model
        // unchanged and raises no error.
        if (model instanceof DefaultDocumentModel) {
            ((DefaultDocumentModel) model).moveNode(getPath(), _newPath);
        }
    }

    @Override
    public AbstractDocumentOperation reverse() {
        return new DefaultDocumentMoveNodeOperation(_newPath, getPath());
    }
}
