package io.obrifen.doc.collab.lib0;

/**
 * A Decoder handles the decoding of an Uint8Array: the array plus a read position that starts at 0.
 */
public class Decoder {
    private final Uint8Array _arr;
    private int _pos = 0;

    public Decoder(Uint8Array uint8Array) {
        _arr = uint8Array;
    }

    public Uint8Array getArr() {
        return _arr;
    }

    public int getPos() {
        return _pos;
    }

    public void setPos(int pos) {
        _pos = pos;
    }
}
