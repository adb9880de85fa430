package io.obrifen.doc.api.impl.operation;

import io.obrifen.doc.api.DocumentOperation;
import io.obrifen.doc.api.DocumentOperationBatch;
import io.obrifen.doc.api.DocumentRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The operations of one change with the selection from before it.
 */
public class DefaultDocumentOperationBatch implements DocumentOperationBatch {

    private final boolean _fromClient;
    private final DocumentRange _selectionBefore;
    private final List<DocumentOperation> _operations = new ArrayList<>();

    /**
     * @param fromClient whether the operations came from the client
     * @param selectionBefore the selection before the change, restored by undo; may be null
     */
    public DefaultDocumentOperationBatch(boolean fromClient, DocumentRange selectionBefore) {
        _fromClient = fromClient;
        _selectionBefore = selectionBefore;
    }

    /**
     * Appends an applied operation.
     */
    public void addOperation(DocumentOperation operation) {
        _operations.add(operation);
    }

    @Override
    public void addAllOperations(DocumentOperationBatch batch) {
        _operations.addAll(batch.getOperations());
    }

    @Override
    public List<DocumentOperation> getOperations() {
        return Collections.unmodifiableList(_operations);
    }

    @Override
    public DocumentRange getSelectionBefore() {
        return _selectionBefore;
    }

    @Override
    public boolean isFromClient() {
        return _fromClient;
    }
}
