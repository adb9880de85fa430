/*
 * Groups one stack entry: a DeleteSet of deletions, a DeleteSet of insertions, both replaceable,
 * and a meta map each instance creates empty.
 */
package io.obrifen.doc.collab.utils;

import java.util.HashMap;
import java.util.Map;

public class StackItem {

    private DeleteSet _deletions;
    private DeleteSet _insertions;
    private final Map<Object, Object> _meta;

    public StackItem(DeleteSet deletions, DeleteSet insertions) {
        this._deletions = deletions;
        this._insertions = insertions;
        this._meta = new HashMap<>();
    }

    public DeleteSet getDeletions() {
        return _deletions;
    }

    public void setDeletions(DeleteSet deletions) {
        this._deletions = deletions;
    }

    public DeleteSet getInsertions() {
        return _insertions;
    }

    public void setInsertions(DeleteSet insertions) {
        this._insertions = insertions;
    }

    public Map<Object, Object> getMeta() {
        // Returns the live map, so entries put by callers stay on this item.
        return _meta;
    }

}
