/*
 * Holds encoder state: bytes fill the current chunk up to its position, and filled chunks move to
 * a list placed ahead of it in the output.
 */
package io.obrifen.doc.collab.lib0;

import java.util.ArrayList;
import java.util.List;

/**
 * A Encoder handles the encoding to an Uint8Array.
 */
public class Encoder {
    /**
     * Count of bytes written to the current chunk, which is also its next free index.
     */
    private int _cpos = 0;
    private Uint8Array _cbuf = new Uint8Array(100);
    private List<Uint8Array> _bufs = new ArrayList<>();

    public int getCpos() {
        return _cpos;
    }

    public void setCpos(int cpos) {
        this._cpos = cpos;
    }

    public Uint8Array getCbuf() {
        return _cbuf;
    }

    public void setCbuf(Uint8Array cbuf) {
        this._cbuf = cbuf;
    }

    public List<Uint8Array> getBufs() {
        return _bufs;
    }

}
