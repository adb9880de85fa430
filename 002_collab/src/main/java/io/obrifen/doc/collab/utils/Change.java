/*
 * Immutable record of one key change: an action string and the value the key held before it, both
 * fixed at construction.
 */
package io.obrifen.doc.collab.utils;

public class Change {
    private final String _action;
    private final Object _oldValue;
    public Change(String action, Object oldValue) {
        this._action = action;
        this._oldValue = oldValue;
    }

    public String getAction() {
        return _action;
    }

    public Object getOldValue() {
        return _oldValue;
    }
}
