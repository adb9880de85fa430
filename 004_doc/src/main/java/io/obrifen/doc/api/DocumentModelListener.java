package io.obrifen.doc.api;

/**
 * Listens to the changes of a {@link DocumentModel}.
 */
public interface DocumentModelListener {
    /**
     * Called once a batch of operations has been applied (a run of
     * {@link DocumentModel#runBatch(Runnable)}, an undo or a redo).
     *
     * @param batch the applied batch
     */
    void onBatchChange(DocumentOperationBatch batch);

    /**
     * Called after each operation has been applied.
     *
     * @param fromClient whether the operation came from the client
     * @param op the applied operation
     */
    void onOperationChange(boolean fromClient, DocumentOperation op);
}
