/*
 * Retain step holding a count of units; increaseRetain adds to that count in place.
 */
package io.obrifen.doc.collab.utils;

public class DeltaRetain extends Delta {
    private int _retain;
    public DeltaRetain(int retain) {
        this._retain = retain;
    }

    public void increaseRetain(int length) {
        this._retain += length;
    }

    public int getRetain() {
        return _retain;
    }
}
