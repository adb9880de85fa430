/*
 * Pairs a written count with a byte array; the constructor is package-private, so only code in
 * this package can create one.
 */
package io.obrifen.doc.collab.utils;

import io.obrifen.doc.collab.lib0.Uint8Array;

public class ClientStruct {
    private int _written;
    private Uint8Array _restEncoder;
    ClientStruct(int written, Uint8Array restEncoder) {
        this._written = written;
        this._restEncoder = restEncoder;
    }

    public int getWritten() {
        return _written;
    }

    public Uint8Array getRestEncoder() {
        return _restEncoder;
    }
}
