package io.obrifen.doc.collab.utils;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

/**
 * Options for an {@link UndoManager}.
 */
public class UndoManagerOptions {
    private Doc _doc;
    private int _captureTimeout;
    private Function<Object, Boolean> _captureTransaction;
    private Function<Object, Boolean> _deleteFilter;
    private Set<Object> _trackedOrigins;
    private boolean _ignoreRemoteMapChanges;
    public UndoManagerOptions(Doc doc) {
        initDefaultProperties();
        _doc = doc;
    }
    private void initDefaultProperties() {
        // Milliseconds, compared by UndoManager against the time since the last change.
        _captureTimeout = 500;
        _captureTransaction = tr -> true;
        // By default every item may be deleted during undo or redo.
        _deleteFilter = empty -> true;
        Set<Object> origins = new HashSet<Object>();
        // Tracks transactions that carry no origin.
        origins.add(null);
        _trackedOrigins = origins;
        _ignoreRemoteMapChanges = false;
    }
    /**
     * The set is stored as given and UndoManager adds itself to it, so it must be mutable. The
     * functions must be non-null because they are applied on every transaction or deletion.
     */
    public UndoManagerOptions(Doc doc, int captureTimeout, Function<Object, Boolean> captureTransaction,
                               Function<Object, Boolean> deleteFilter, Set<Object> trackedOrigins,
                               boolean ignoreRemoteMapChanges) {
        this._doc = doc;
        this._captureTimeout = captureTimeout;
        this._captureTransaction = captureTransaction;
        this._deleteFilter = deleteFilter;
        this._trackedOrigins = trackedOrigins;
        this._ignoreRemoteMapChanges = ignoreRemoteMapChanges;
    }

    public Doc getDoc() {
        return _doc;
    }

    public void setDoc(Doc doc) {
        this._doc = doc;
    }

    public int getCaptureTimeout() {
        return _captureTimeout;
    }

    public void setCaptureTimeout(int captureTimeout) {
        this._captureTimeout = captureTimeout;
    }

    /**
     * Called with each transaction; changes are only captured if it returns true.
     *
     * Default: () => true
     */
    public Function<Object, Boolean> getCaptureTransaction() {
        return _captureTransaction;
    }

    public void setCaptureTransaction(Function<Object, Boolean> captureTransaction) {
        this._captureTransaction = captureTransaction;
    }

    /**
     * Optionally pass a `deleteFilter` function that is called before Item is deleted.
     * An Item is only deleted if `deleteFilter` returns true.
     *
     * Default: () => true
     *
     */
    public Function<Object, Boolean> getDeleteFilter() {
        return _deleteFilter;
    }

    public void setDeleteFilter(Function<Object, Boolean> deleteFilter) {
        this._deleteFilter = deleteFilter;
    }

    /**
     * Only transactions whose origin, or the origin's class, is in this set are tracked.
     *
     * Default: `{null}`
     */
    public Set<Object> getTrackedOrigins() {
        return _trackedOrigins;
    }

    public void setTrackedOrigins(Set<Object> trackedOrigins) {
        // This set is likewise used directly by the UndoManager built from these options.
        this._trackedOrigins = trackedOrigins;
    }



    /**
     * Flag to ignore the UndoManager when applying remote map changes.
     *
     * Default: `false`
     */
    public boolean isIgnoreRemoteMapChanges() {
        return _ignoreRemoteMapChanges;
    }

    public void setIgnoreRemoteMapChanges(boolean ignoreRemoteMapChanges) {
        this._ignoreRemoteMapChanges = ignoreRemoteMapChanges;
    }
}
