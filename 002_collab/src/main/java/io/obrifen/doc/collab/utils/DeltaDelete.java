/*
 * Delete step holding a count of units to remove; increaseDelete adds to that count in place.
 */
package io.obrifen.doc.collab.utils;

public class DeltaDelete extends Delta {
    private int _delete;
    public DeltaDelete(int delete) {
        this._delete = delete;
    }

    public void increaseDelete(int length) {
        this._delete += length;
    }

    public int getDelete() {
        return _delete;
    }
}
