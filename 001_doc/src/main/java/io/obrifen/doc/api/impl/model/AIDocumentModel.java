/*
 * Wraps a document model and forwards every standard model, selection and undo call to it, adding
 * two ways to fold several edit batches into one undo step. Both use the same order: turn off
 * history recording on the wrapped model, register a listener that collects each batch as it
 * fires, let the edits run, then merge the collected operations and restore recording. runBatch
 * waits on a future, so merging happens whenever it completes, while runWithMergeBatch runs
 * synchronously. The merging methods cast the delegate to DefaultDocumentModel, so they only work
 * when the wrapped model is that class.
 */
package io.obrifen.doc.api.impl.model;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.api.DocumentModelListener;
import io.obrifen.doc.api.DocumentNode;
import io.obrifen.doc.api.DocumentOperation;
import io.obrifen.doc.api.DocumentOperationBatch;
import io.obrifen.doc.api.DocumentRange;
import io.obrifen.doc.api.DocumentSelectableModel;
import io.obrifen.doc.api.DocumentUndoableModel;
import io.obrifen.doc.api.Path;
import io.obrifen.doc.api.impl.node.AbstractDocumentNode;
import io.obrifen.doc.api.impl.node.RootNode;
import io.obrifen.doc.api.impl.operation.DefaultDocumentOperationBatch;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.ReadWriteLock;

import org.zkoss.json.JSONObject;

/**
 * Decorator class that wraps a DefaultDocumentModel instance and adds batch operations
 * for the AI module.
 */
public class AIDocumentModel implements DocumentModel, DocumentSelectableModel, DocumentUndoableModel {

    /**
     * The single delegate; the selection and undo methods cast it, so it must also implement
     * DocumentSelectableModel and DocumentUndoableModel or those calls throw ClassCastException.
     */
    private final DocumentModel _model;

    public AIDocumentModel(DocumentModel model) {
        this._model = model;
    }

    @Override
    public JSONObject toJSON() {
        return _model.toJSON();
    }

    @Override
    public void loadJSON(JSONObject json) {
        _model.loadJSON(json);
    }

    @Override
    public RootNode getRoot() {
        return _model.getRoot();
    }

    @Override
    public void setRoot(DocumentNode<?, ?, ?> root) {
        _model.setRoot(root);
    }

    @Override
    public AbstractDocumentNode<?, ?, ?> getNode(Path path) {
        return (AbstractDocumentNode<?, ?, ?>) _model.getNode(path);
    }

    @Override
    public Path getPath(DocumentNode<?, ?, ?> node) {
        return _model.getPath(node);
    }

    @Override
    public void addListener(DocumentModelListener listener) {
        _model.addListener(listener);
    }

    @Override
    public void removeListener(DocumentModelListener listener) {
        _model.removeListener(listener);
    }

    @Override
    public List<DocumentModelListener> getListeners() {
        return _model.getListeners();
    }

    @Override
    public void fireOperation(DocumentOperation operation) {
        _model.fireOperation(operation);
    }

    @Override
    public ReadWriteLock getLock() {
        return _model.getLock();
    }

    @Override
    public DocumentRange getSelection() {
        return ((DocumentSelectableModel)_model).getSelection();
    }

    @Override
    public void setSelection(DocumentRange selection) {
        ((DocumentSelectableModel)_model).setSelection(selection);
    }

    @Override
    public List<DocumentOperationBatch> getRevisionHistory() {
        return ((DocumentUndoableModel)_model).getRevisionHistory();
    }

    @Override
    public int getCurrentRevisionIndex() {
        return ((DocumentUndoableModel)_model).getCurrentRevisionIndex();
    }

    @Override
    public int getMaxRevisionSize() {
        return ((DocumentUndoableModel)_model).getMaxRevisionSize();
    }

    @Override
    public void setMaxRevisionSize(int size) {
        ((DocumentUndoableModel)_model).setMaxRevisionSize(size);
    }

    @Override
    public boolean canUndo() {
        return ((DocumentUndoableModel)_model).canUndo();
    }

    @Override
    public void undo() {
        ((DocumentUndoableModel)_model).undo();
    }

    @Override
    public boolean canRedo() {
        return ((DocumentUndoableModel)_model).canRedo();
    }

    @Override
    public void redo() {
        ((DocumentUndoableModel)_model).redo();
    }

    @Override
    public void clearRevisionHistory() {
        ((DocumentUndoableModel)_model).clearRevisionHistory();
    }

    @Override
    public void runBatch(Runnable r) {
        _model.runBatch(r);
    }

    @Override
    public void runBatch(boolean fromClient, Runnable r) {
        _model.runBatch(fromClient, r);
    }

    /**
     * Executes operations that support AI module. It ensures that operations are treated as part of the same batch
     * in the revision history, allowing the entire batch to be undone/redone as a single step.
     * 
     * @param future The CompletableFuture containing the operation to be executed
     */
    public void runBatch(CompletableFuture<?> future) {
        // Collects every batch the model fires while recording is off, in firing order; shared by
        // the listener and the completion step.
        ArrayList<DocumentOperationBatch> tempHistory = new ArrayList<>();
        DocumentModelListener documentModelListener = createDocumentModelListener(tempHistory);
        // Restores recording before merging, so the merged batch is itself added to history.
        Runnable completed = () -> {
            ((DefaultDocumentModel) _model).setShouldAddToHistory(true);
            // If no batch fired while the future ran, nothing is added to history, only the
            // listener is removed.
            if (!tempHistory.isEmpty()) {
                // The merged batch takes the selection from before the first collected batch, so
                // an undo returns the selection to where it was before any of the edits.
                DefaultDocumentOperationBatch defaultDocumentOperationBatch = new DefaultDocumentOperationBatch(false,
                        tempHistory.get(0).getSelectionBefore());

                tempHistory.forEach(defaultDocumentOperationBatch::addAllOperations);

                ((DefaultDocumentModel) _model).addBatchToHistory(defaultDocumentOperationBatch);
            }
            _model.removeListener(documentModelListener);
        };

        ((DefaultDocumentModel) _model).setShouldAddToHistory(false);
        // The listener must be registered before the caller's work runs, or early batches would be
        // missed and never reach history.
        _model.addListener(documentModelListener);

        // The future's own result is ignored; only when it completes matters.
        future.whenComplete((result, exception) -> {
                    if (exception != null) {
                        // The future is already complete here, so this call leaves it unchanged;
                        // the stage returned by whenComplete still fails with the same exception,
                        // which passes control to exceptionally below.
                        future.completeExceptionally(exception);
                    } else {
                        // A normal completion merges the collected batches into history here.
                        completed.run();
                    }
                })
                .exceptionally(e -> {
                    // A failed future merges what was changed before it failed, and history is
                    // recorded again.
                    if (future.isCompletedExceptionally()) {
                        // Cancellation also counts as exceptional completion, so a cancelled
                        // future merges its collected batches too.
                        completed.run();
                    }
                    return null;
                });
    }

    /**
     * Runs the given operations and merges the batches they produce into the current revision.
     */
    public void runWithMergeBatch(Runnable runnable) {
        ArrayList<DocumentOperationBatch> tempHistory = new ArrayList<>();
        DocumentModelListener documentModelListener = createDocumentModelListener(tempHistory);

        ((DefaultDocumentModel) _model).setShouldAddToHistory(false);
        _model.addListener(documentModelListener);

        try {
            _model.runBatch(runnable);
            // With recording off, the runnable's batches do not create a new revision, so the
            // current index still points at the batch that existed before the call, and the new
            // operations are appended to it.
            DocumentOperationBatch documentOperationBatch = getRevisionHistory().get(getCurrentRevisionIndex());

            // For example, if the runnable fires two batches with three and two operations, the
            // current revision gains five operations and the history size stays the same.
            tempHistory.forEach(documentOperationBatch::addAllOperations);
        } finally {
            ((DefaultDocumentModel) _model).setShouldAddToHistory(true);
            // The finally block restores recording and removes the listener even if the runnable
            // throws, so later edits are recorded normally.
            _model.removeListener(documentModelListener);
        }
    }

    /**
     * Each call builds a fresh listener bound to its own list, so the two merging methods do not
     * share collected state.
     */
    private DocumentModelListener createDocumentModelListener(ArrayList<DocumentOperationBatch> tempHistory) {
        return new DocumentModelListener() {
            @Override
            public void onBatchChange(DocumentOperationBatch batch) {
                // Whole batches are stored rather than single operations, because only batches
                // carry the selection used when merging.
                tempHistory.add(batch);
            }

            @Override
            public void onOperationChange(boolean fromClient, DocumentOperation op) {
            }
        };
    }

}
