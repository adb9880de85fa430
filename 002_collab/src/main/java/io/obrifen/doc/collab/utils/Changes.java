/*
 * Groups the results of a change computation: items added, items deleted, a list of deltas and a
 * change for each key. The constructor keeps the given collections by reference, and each getter
 * returns that same collection, so the caller and every reader share one instance.
 */
package io.obrifen.doc.collab.utils;

import io.obrifen.doc.collab.structs.Item;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class Changes {
    private final Set<Item> _added;
    private final Set<Item> _deleted;
    private final List<Delta> _delta;
    private final Map<String, Change> _keys;
    public Changes(Set<Item> added, Set<Item> deleted, List<Delta> delta, Map<String, Change> keys) {
        this._added = added;
        this._deleted = deleted;
        this._delta = delta;
        this._keys = keys;
    }

    public Set<Item> getAdded() {
        return _added;
    }

    public Set<Item> getDeleted() {
        return _deleted;
    }

    public List<Delta> getDelta() {
        return _delta;
    }

    public Map<String, Change> getKeys() {
        return _keys;
    }
}
