package io.obrifen.doc.api;

import io.obrifen.doc.api.impl.node.RootNode;

import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;

import org.zkoss.json.JSONObject;

/**
 * A document: a tree of {@link DocumentNode}s under a root, changed through operations that are
 * gathered into batches and reported to listeners.
 */
public interface DocumentModel {
    /**
     * @return {@code {"root": <root node>}}, plus {@code "selection"} when one is set
     */
    JSONObject toJSON();

    /**
     * Replaces the document by the one in the given JSON (the form of {@link #toJSON()}).
     */
    void loadJSON(JSONObject json);

    RootNode getRoot();

    void setRoot(DocumentNode<?, ?, ?> root);

    /**
     * @return the node at path, or null if there is none
     */
    DocumentNode<?, ?, ?> getNode(Path path);

    /**
     * @return the path of the node, or null if the node is not in this document's tree
     */
    Path getPath(DocumentNode<?, ?, ?> node);

    void addListener(DocumentModelListener listener);

    void removeListener(DocumentModelListener listener);

    List<DocumentModelListener> getListeners();

    /**
     * Tells the listeners that the operation has been applied.
     */
    void fireOperation(DocumentOperation operation);

    /**
     * @return the lock guarding the document
     */
    ReadWriteLock getLock();

    /**
     * Runs r; the operations it applies form one batch. A run inside a run joins the outer batch.
     */
    void runBatch(Runnable r);

    /**
     * As {@link #runBatch(Runnable)}, telling whether the operations came from the client.
     */
    void runBatch(boolean fromClient, Runnable r);
}
