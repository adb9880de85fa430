/*
 * Insert step holding the inserted content as any object, which setInsert can replace after
 * creation.
 */
package io.obrifen.doc.collab.utils;

public class DeltaInsert extends Delta {
    private Object _insert;
    public DeltaInsert(Object toInsert) {
        this._insert = toInsert;
    }

    public void setInsert(Object content) {
        this._insert = content;
    }

    public Object getInsert() {
        return _insert;
    }
}
