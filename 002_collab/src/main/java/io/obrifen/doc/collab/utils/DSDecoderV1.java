package io.obrifen.doc.collab.utils;

import io.obrifen.doc.collab.lib0.Decoder;
import io.obrifen.doc.collab.lib0.Decoding;

public class DSDecoderV1 implements DSDecoder {
    protected Decoder _restDecoder;

    public DSDecoderV1(Decoder decoder) {
        this._restDecoder = decoder;
    }

    @Override
    public Decoder getRestDecoder() {
        return _restDecoder;
    }

    /**
     * V1 keeps no running state, so reset does nothing. Clocks and lengths are read as plain
     * absolute values.
     */
    public void resetDsCurVal() {
    }

    public int readDsClock() {
        return Decoding.readRealVarUint(_restDecoder);
    }

    public int readDsLen() {
        return Decoding.readRealVarUint(_restDecoder);
    }
}
