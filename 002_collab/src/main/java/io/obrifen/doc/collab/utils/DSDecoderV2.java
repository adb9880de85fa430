/*
 * Reads delete-set values that DSEncoderV2 wrote as differences from a running value, rebuilding
 * them in _dsCurrVal, which resetDsCurVal sets back to 0.
 */
package io.obrifen.doc.collab.utils;

import io.obrifen.doc.collab.lib0.Decoder;
import io.obrifen.doc.collab.lib0.Decoding;

public class DSDecoderV2 implements DSDecoder {
    private int _dsCurrVal = 0;
    protected Decoder _restDecoder;
    public DSDecoderV2(Decoder decoder) {
        this._restDecoder = decoder;
    }

    @Override
    public Decoder getRestDecoder() {
        return _restDecoder;
    }

    public void resetDsCurVal() {
        this._dsCurrVal = 0;
    }

    /**
     * The stored difference is added to the running value, so diff 6 after value 4 returns clock
     * 10.
     */
    public int readDsClock() {
        _dsCurrVal += Decoding.readRealVarUint(_restDecoder);
        return _dsCurrVal;
    }

    /**
     * Lengths are stored minus one, so reading 2 returns 3, and the running value moves to the end
     * of that range.
     */
    public int readDsLen() {
        int diff = Decoding.readRealVarUint(_restDecoder) + 1;
        _dsCurrVal += diff;
        return diff;
    }
}
