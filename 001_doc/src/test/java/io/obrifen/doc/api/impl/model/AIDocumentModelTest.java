/*
 * Checks how AIDocumentModel groups edits made while a CompletableFuture is pending. Passing a
 * future to runBatch opens a run, and every later runBatch call is held back from the revision
 * history until that future completes. Completing the future, normally or with an exception,
 * closes the run as one revision and leaves no listeners behind. The first test also shows that
 * runWithMergeBatch extends the last revision, and that undo and redo restore both the text and
 * the selection from before the run.
 */
package io.obrifen.doc.api.impl.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.obrifen.doc.api.Path;
import io.obrifen.doc.api.Range;
import io.obrifen.doc.api.impl.node.TextNode;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * Each test starts from a fresh DefaultDocumentModel and assumes its first text node sits at path
 * 0,0,0.
 */
class AIDocumentModelTest {

    @Test
    void changesUntilTheFutureCompletesAreOneUndoStep() {
        AIDocumentModel model = new AIDocumentModel(new DefaultDocumentModel());
        TextNode text = (TextNode) model.getNode(Path.of(0, 0, 0));
        Range before = Range.of(Path.of(0, 0, 0), 0, Path.of(0, 0, 0), 0);
        model.setSelection(before);
        CompletableFuture<Void> future = new CompletableFuture<>();
        // Opens the run, so the next two batches and the selection change in between belong to it.
        model.runBatch(future);
        model.runBatch(() -> text.insertText(0, "Hello"));
        model.setSelection(Range.of(Path.of(0, 0, 0), 5, Path.of(0, 0, 0), 5));
        model.runBatch(() -> text.insertText(5, " world"));
        // Nothing is recorded while the future is still pending.
        assertTrue(model.getRevisionHistory().isEmpty());
        future.complete(null);
        assertEquals(1, model.getRevisionHistory().size());
        // The run's completion hook has been removed once the future finished.
        assertEquals(0, model.getListeners().size());

        // runWithMergeBatch adds to the current revision
        model.runWithMergeBatch(() -> text.insertText(11, "!"));
        assertEquals(1, model.getRevisionHistory().size());
        assertEquals("Hello world!", text.getText());
        // One undo step removes all three inserts, "Hello", " world" and "!", because they share
        // one revision.
        model.undo();
        assertEquals("", text.getText());
        // The selection restored is the same object that was set before the run started, not the
        // later one at offset 5.
        assertSame(before, model.getSelection());
        model.redo();
        assertEquals("Hello world!", text.getText());
    }

    /**
     * Completing the future exceptionally must still close the run; otherwise later batches would
     * stay held back.
     */
    @Test
    void aFailedFutureStillEndsTheRunAndRecordsLaterChanges() {
        AIDocumentModel model = new AIDocumentModel(new DefaultDocumentModel());
        TextNode text = (TextNode) model.getNode(Path.of(0, 0, 0));
        CompletableFuture<Void> future = new CompletableFuture<>();
        model.runBatch(future);
        model.runBatch(() -> text.insertText(0, "partial"));
        future.completeExceptionally(new IllegalStateException("AI failed"));
        // The "partial" insert is kept as one revision even though the future failed.
        assertEquals(1, model.getRevisionHistory().size());
        model.runBatch(() -> text.insertText(0, "x"));
        // After the failed run, a plain batch records its own revision again.
        assertEquals(2, model.getRevisionHistory().size());
        assertEquals(0, model.getListeners().size());
    }
}
