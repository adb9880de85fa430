package io.obrifen.doc.api;

import java.util.List;

/**
 * The operations of one change, kept together in the revision history and undone as one step.
 */
public interface DocumentOperationBatch {
    /**
     * @return the operations in the order they were applied
     */
    List<DocumentOperation> getOperations();

    /**
     * Appends the operations of another batch to this one.
     *
     * @param batch the batch whose operations are added
     */
    void addAllOperations(DocumentOperationBatch batch);

    /**
     * @return the selection before the batch was applied, restored by undo; may be null
     */
    DocumentRange getSelectionBefore();

    /**
     * @return whether the batch came from the client
     */
    boolean isFromClient();
}
