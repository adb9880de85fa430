/*
 * Mutable clock range: a start clock and a length, both changeable through setters so the range
 * can be moved or resized in place.
 */
package io.obrifen.doc.collab.utils;

public class DeleteItem {
    private int _clock;
    private int _len;
    public DeleteItem(int clock, int len) {
        this._clock = clock;
        this._len = len;
    }

    public int getClock() {
        return _clock;
    }

    public void setClock(int _clock) {
        this._clock = _clock;
    }

    public int getLen() {
        return _len;
    }

    public void setLen(int _len) {
        this._len = _len;
    }
}
