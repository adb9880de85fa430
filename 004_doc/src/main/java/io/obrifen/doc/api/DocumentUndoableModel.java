package io.obrifen.doc.api;

import java.util.List;

/**
 * A model that keeps a revision history of its batches and can undo and redo them.
 */
public interface DocumentUndoableModel {
    /**
     * @return the recorded batches, oldest first
     */
    List<DocumentOperationBatch> getRevisionHistory();

    /**
     * @return the index of the last applied batch in the history, -1 if none
     */
    int getCurrentRevisionIndex();

    /**
     * @return the maximum number of batches kept
     */
    int getMaxRevisionSize();

    /**
     * @param size the maximum number of batches kept; the oldest are dropped beyond it
     */
    void setMaxRevisionSize(int size);

    boolean canUndo();

    /**
     * Reverses the last applied batch and restores the selection from before it.
     */
    void undo();

    boolean canRedo();

    /**
     * Applies again the batch that was last undone.
     */
    void redo();

    /**
     * Empties the revision history.
     */
    void clearRevisionHistory();
}
