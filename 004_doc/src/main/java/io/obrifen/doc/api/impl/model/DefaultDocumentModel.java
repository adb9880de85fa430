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
import io.obrifen.doc.api.Point;
import io.obrifen.doc.api.Range;
import io.obrifen.doc.api.impl.node.AbstractDocumentNode;
import io.obrifen.doc.api.impl.node.DefaultDocumentNodeFactory;
import io.obrifen.doc.api.impl.node.ParagraphNode;
import io.obrifen.doc.api.impl.node.RootNode;
import io.obrifen.doc.api.impl.node.SectionNode;
import io.obrifen.doc.api.impl.node.TextNode;
import io.obrifen.doc.api.impl.operation.DefaultDocumentOperationBatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.zkoss.json.JSONArray;
import org.zkoss.json.JSONObject;

/**
 * The document model: a tree under a {@link RootNode}, changed by operations.
 * <p>
 * Every change goes through {@link #apply(DocumentOperation)} (the node mutators call it when
 * their node is in this tree). Operations applied inside one {@link #runBatch(boolean, Runnable)}
 * form one batch; an operation applied outside any run forms a batch of its own. Listeners hear
 * of each operation as it is applied and of each batch when its run ends. Batches go into the
 * revision history (unless {@link #setShouldAddToHistory(boolean) turned off}), with the
 * selection from before them, for {@link #undo()} and {@link #redo()}.
 */
public class DefaultDocumentModel implements DocumentModel, DocumentSelectableModel, DocumentUndoableModel {

    private static final int DEFAULT_MAX_REVISION_SIZE = 100;

    private RootNode _root;
    private final List<DocumentModelListener> _listeners = new CopyOnWriteArrayList<>();
    private final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    private DocumentRange _selection;
    private DocumentRange _selectionAfterLastRevision;
    private final List<DocumentOperationBatch> _revisionHistory = new ArrayList<>();
    private int _currentRevisionIndex = -1;
    private int _maxRevisionSize = DEFAULT_MAX_REVISION_SIZE;
    private boolean _shouldAddToHistory = true;
    private DefaultDocumentOperationBatch _currentBatch;
    private Thread _applyingThread;

    /**
     * A document of one section holding one empty paragraph (one empty text node).
     */
    public DefaultDocumentModel() {
        this(new RootNode(List.of(new SectionNode(List.of(new ParagraphNode(List.of(new TextNode(""))))))));
    }

    /**
     * @param root the root of the document; must be detached from any other model
     */
    public DefaultDocumentModel(RootNode root) {
        setRoot(root);
    }

    @Override
    public RootNode getRoot() {
        return _root;
    }

    /**
     * Replaces the whole tree; the selection and the revision history are cleared.
     *
     * @param root a {@link RootNode}
     */
    @Override
    public void setRoot(DocumentNode<?, ?, ?> root) {
        if (_root != null) {
            _root.setModel(null);
        }
        _root = (RootNode) root;
        _root.setModel(this);
        _selection = null;
        clearRevisionHistory();
    }

    @Override
    public DocumentNode<?, ?, ?> getNode(Path path) {
        AbstractDocumentNode<?, ?, ?> node = _root;
        for (int i = 0; i < path.size(); i++) {
            int index = path.get(i);
            if (index < 0 || index >= node.getChildCount()) {
                return null;
            }
            node = (AbstractDocumentNode<?, ?, ?>) node.getChild(index);
        }
        return node;
    }

    @Override
    public Path getPath(DocumentNode<?, ?, ?> node) {
        List<Integer> indexes = new ArrayList<>();
        AbstractDocumentNode<?, ?, ?> current = (AbstractDocumentNode<?, ?, ?>) node;
        while (current != _root) {
            if (current == null) {
                return null;
            }
            AbstractDocumentNode<?, ?, ?> parent = (AbstractDocumentNode<?, ?, ?>) current.getParent();
            int index = parent == null ? -1 : parent.getChildIndex(current);
            if (index < 0) {
                return null;
            }
            indexes.add(index);
            current = parent;
        }
        Collections.reverse(indexes);
        return Path.of(indexes.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * Applies an operation to the tree: records it in the current batch and tells the listeners.
     * Outside a run of {@link #runBatch(boolean, Runnable)} the operation forms a batch of its
     * own.
     *
     * @param operation the operation to apply
     */
    public void apply(DocumentOperation operation) {
        runBatch(() -> {
            applyOperation(operation);
            _currentBatch.addOperation(operation);
            fireOperation(operation);
        });
    }

    /**
     * @return whether the current thread is applying an operation; the node mutators then change
     *         their node directly instead of making a new operation
     */
    public boolean isApplyingOperation() {
        return _applyingThread == Thread.currentThread();
    }

    @Override
    public void addListener(DocumentModelListener listener) {
        _listeners.add(listener);
    }

    @Override
    public void removeListener(DocumentModelListener listener) {
        _listeners.remove(listener);
    }

    @Override
    public List<DocumentModelListener> getListeners() {
        return Collections.unmodifiableList(_listeners);
    }

    @Override
    public void fireOperation(DocumentOperation operation) {
        boolean fromClient = _currentBatch != null && _currentBatch.isFromClient();
        for (DocumentModelListener listener : _listeners) {
            listener.onOperationChange(fromClient, operation);
        }
    }

    private void fireBatch(DocumentOperationBatch batch) {
        for (DocumentModelListener listener : _listeners) {
            listener.onBatchChange(batch);
        }
    }

    @Override
    public ReentrantReadWriteLock getLock() {
        return _lock;
    }

    @Override
    public void runBatch(Runnable r) {
        runBatch(false, r);
    }

    /**
     * Runs r under the write lock (unless the thread holds the read lock); the operations
     * applied meanwhile form one batch, which goes into the history and to the listeners when
     * the run ends, even if r throws. A run inside a run joins the outer batch.
     */
    @Override
    public void runBatch(boolean fromClient, Runnable r) {
        boolean lock = _lock.getReadHoldCount() == 0;
        if (lock) {
            _lock.writeLock().lock();
        }
        try {
            if (_currentBatch != null) {
                r.run();
                return;
            }
            DefaultDocumentOperationBatch batch = new DefaultDocumentOperationBatch(fromClient, _selection);
            _currentBatch = batch;
            try {
                r.run();
            } finally {
                _currentBatch = null;
                if (!batch.getOperations().isEmpty()) {
                    if (_shouldAddToHistory) {
                        addBatchToHistory(batch);
                    }
                    fireBatch(batch);
                }
            }
        } finally {
            if (lock) {
                _lock.writeLock().unlock();
            }
        }
    }

    /**
     * @param shouldAddToHistory whether the batches of later runs go into the revision history
     */
    public void setShouldAddToHistory(boolean shouldAddToHistory) {
        _shouldAddToHistory = shouldAddToHistory;
    }

    /**
     * Appends a batch after the current revision: what could be redone is dropped, and the
     * oldest batches beyond the maximum size.
     *
     * @param batch an applied batch
     */
    public void addBatchToHistory(DocumentOperationBatch batch) {
        _revisionHistory.subList(_currentRevisionIndex + 1, _revisionHistory.size()).clear();
        _revisionHistory.add(batch);
        _currentRevisionIndex = _revisionHistory.size() - 1;
        trimRevisionHistory();
    }

    @Override
    public DocumentRange getSelection() {
        return _selection;
    }

    @Override
    public void setSelection(DocumentRange selection) {
        _selection = selection;
    }

    @Override
    public List<DocumentOperationBatch> getRevisionHistory() {
        return Collections.unmodifiableList(_revisionHistory);
    }

    @Override
    public int getCurrentRevisionIndex() {
        return _currentRevisionIndex;
    }

    @Override
    public int getMaxRevisionSize() {
        return _maxRevisionSize;
    }

    @Override
    public void setMaxRevisionSize(int size) {
        _maxRevisionSize = size;
        trimRevisionHistory();
    }

    @Override
    public boolean canUndo() {
        return _currentRevisionIndex >= 0;
    }

    /**
     * Applies the reverses of the current revision's operations in reverse order (not recorded
     * as a new revision; the listeners get them as one batch) and restores the selection from
     * before it.
     */
    @Override
    public void undo() {
        if (!canUndo()) {
            return;
        }
        DocumentOperationBatch revision = _revisionHistory.get(_currentRevisionIndex);
        if (_currentRevisionIndex == _revisionHistory.size() - 1) {
            _selectionAfterLastRevision = _selection;
        }
        List<DocumentOperation> operations = revision.getOperations();
        List<DocumentOperation> reverses = new ArrayList<>();
        for (int i = operations.size() - 1; i >= 0; i--) {
            reverses.add(operations.get(i).reverse());
        }
        _currentRevisionIndex--;
        replay(reverses, revision.getSelectionBefore());
    }

    @Override
    public boolean canRedo() {
        return _currentRevisionIndex < _revisionHistory.size() - 1;
    }

    /**
     * Applies the next revision's operations again (the listeners get them as one batch). The
     * selection becomes the one from before the revision after it, or, for the last revision, the
     * one from before it was undone.
     */
    @Override
    public void redo() {
        if (!canRedo()) {
            return;
        }
        _currentRevisionIndex++;
        DocumentOperationBatch revision = _revisionHistory.get(_currentRevisionIndex);
        DocumentRange selection = _currentRevisionIndex + 1 < _revisionHistory.size()
                ? _revisionHistory.get(_currentRevisionIndex + 1).getSelectionBefore() : _selectionAfterLastRevision;
        replay(revision.getOperations(), selection);
    }

    @Override
    public void clearRevisionHistory() {
        _revisionHistory.clear();
        _currentRevisionIndex = -1;
    }

    /**
     * @return {@code {"root": <root node JSON>}}, plus {@code "selection"} ({@code {"startPoint":
     *         {"path":[...],"offset":n},"endPoint":{...}}}) when a selection is set
     */
    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("root", DefaultDocumentNodeFactory.toJSON(_root));
        if (_selection != null) {
            JSONObject selection = new JSONObject();
            selection.put("startPoint", toJSON(_selection.getStartPoint()));
            selection.put("endPoint", toJSON(_selection.getEndPoint()));
            json.put("selection", selection);
        }
        return json;
    }

    /**
     * Replaces the tree (and the selection) by those of the JSON; clears the history.
     */
    @Override
    public void loadJSON(JSONObject json) {
        setRoot(DefaultDocumentNodeFactory.create((Map<?, ?>) json.get("root")));
        Object selection = json.get("selection");
        if (selection instanceof Map) {
            _selection = Range.of(toPoint(((Map<?, ?>) selection).get("startPoint")),
                    toPoint(((Map<?, ?>) selection).get("endPoint")));
        }
    }

    private void applyOperation(DocumentOperation operation) {
        Thread applying = _applyingThread;
        _applyingThread = Thread.currentThread();
        try {
            operation.apply(this);
        } finally {
            _applyingThread = applying;
        }
    }

    /**
     * Applies operations as one batch that the listeners hear of but the history does not record,
     * then sets the selection.
     */
    private void replay(List<DocumentOperation> operations, DocumentRange selection) {
        boolean shouldAddToHistory = _shouldAddToHistory;
        _shouldAddToHistory = false;
        try {
            runBatch(() -> {
                operations.forEach(this::apply);
                _selection = selection;
            });
        } finally {
            _shouldAddToHistory = shouldAddToHistory;
        }
    }

    private void trimRevisionHistory() {
        while (_revisionHistory.size() > Math.max(_maxRevisionSize, 0)) {
            _revisionHistory.remove(0);
            if (--_currentRevisionIndex < -1) {
                // the dropped step was undone: the steps after it can't be redone any more
                clearRevisionHistory();
            }
        }
    }

    private static JSONObject toJSON(Point point) {
        JSONObject json = new JSONObject();
        JSONArray path = new JSONArray();
        for (int index : point.getPath().getIndexes()) {
            path.add(index);
        }
        json.put("path", path);
        json.put("offset", point.getOffset());
        return json;
    }

    private static Point toPoint(Object json) {
        Map<?, ?> map = (Map<?, ?>) json;
        List<?> path = (List<?>) map.get("path");
        return Point.of(Path.of(path.stream().mapToInt(index -> ((Number) index).intValue()).toArray()),
                ((Number) map.get("offset")).intValue());
    }
}
