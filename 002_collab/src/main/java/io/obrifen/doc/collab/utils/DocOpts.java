/*
 * Settings read by the Doc constructor: a garbage-collection switch and filter, guid, collection
 * id, meta, and two load flags. The no-argument form draws a fresh random guid and sets shouldLoad
 * true. Both constructors leave autoLoad false and the collection id null, and setters can change
 * any field before the options are passed on.
 */
package io.obrifen.doc.collab.utils;

import io.obrifen.doc.collab.lib0.Random;
import io.obrifen.doc.collab.structs.Item;

import java.util.function.Function;

public class DocOpts {
    private boolean _gc = true;

    /**
     * The default filter accepts every item.
     */
    private Function<Item, Boolean> _gcFilter = item -> true;

    private String _guid;
    private String _collectionId;
    private Object _meta;
    private boolean _autoLoad;
    private boolean _shouldLoad;

    public DocOpts() {
        this(Random.uuidv4(), null, true);
    }

    /**
     * Doc.destroy uses this form to leave a placeholder Doc with the same guid, the content's opts
     * as meta and shouldLoad false.
     */
    public DocOpts(String guid, Object meta, boolean shouldLoad) {
        this._guid = guid;
        this._collectionId = null;
        this._meta = meta;
        this._autoLoad = false;
        this._shouldLoad = shouldLoad;
    }

    public boolean isGc() {
        return _gc;
    }

    public void setGc(boolean gc) {
        this._gc = gc;
    }

    public Function<Item, Boolean> getGcFilter() {
        return _gcFilter;
    }

    public void setGcFilter(Function<Item, Boolean> gcFilter) {
        this._gcFilter = gcFilter;
    }

    public String getGuid() {
        return _guid;
    }

    public void setGuid(String guid) {
        this._guid = guid;
    }

    public String getCollectionId() {
        return _collectionId;
    }

    public void setCollectionId(String collectionid) {
        this._collectionId = collectionid;
    }

    public Object getMeta() {
        return _meta;
    }

    public void setMeta(Object meta) {
        this._meta = meta;
    }

    public boolean isAutoLoad() {
        return _autoLoad;
    }

    public void setAutoLoad(boolean autoLoad) {
        this._autoLoad = autoLoad;
    }

    public boolean isShouldLoad() {
        return _shouldLoad;
    }

    public void setShouldLoad(boolean shouldLoad) {
        this._shouldLoad = shouldLoad;
    }
}
