/*
 * Writes each delete-set clock and length as a plain variable-length unsigned integer and keeps no
 * running state, so a value's bytes never depend on earlier values.
 */
package io.obrifen.doc.collab.utils;

import io.obrifen.doc.collab.lib0.Encoder;
import io.obrifen.doc.collab.lib0.Encoding;
import io.obrifen.doc.collab.lib0.Uint8Array;

public class DSEncoderV1 implements DSEncoder {
    protected Encoder _restEncoder = Encoding.createEncoder();

    @Override
    public Encoder getRestEncoder() {
        return _restEncoder;
    }

    @Override
    public void setRestEncoder(Encoder restEncoder) {
        this._restEncoder = restEncoder;
    }

    public Uint8Array toUint8Array() {
        return Encoding.toUint8Array(_restEncoder);
    }

    /**
     * Left empty because this encoding has no running value to reset.
     */
    public void resetDsCurVal() {
    }

    public void writeDsClock(int clock) {
        Encoding.writeVarUint(_restEncoder, clock);
    }

    public void writeDsLen(int len) {
        Encoding.writeVarUint(_restEncoder, len);
    }
}
