/*
 * Bundles the sets of subdocuments loaded, added and removed, the first argument type of listeners
 * registered through Doc.onSubdocs; the sets are stored and returned by reference.
 */
package io.obrifen.doc.collab.utils;

import java.util.Set;

public class DocSubdoc {
    private Set<Doc> _loaded;
    private Set<Doc> _added;
    private Set<Doc> _removed;

    public DocSubdoc(Set<Doc> loaded, Set<Doc> added, Set<Doc> removed) {
        this._loaded = loaded;
        this._added = added;
        this._removed = removed;
    }

    public Set<Doc> getLoaded() {
        return _loaded;
    }

    public Set<Doc> getAdded() {
        return _added;
    }

    public Set<Doc> getRemoved() {
        return _removed;
    }
}
