/*
 * Writes delete-set clocks and lengths compactly as differences from a running value in
 * _dsCurrVal, which DSDecoderV2 reverses. Encoder and decoder must see the same sequence of clock,
 * length and reset calls, or the rebuilt values drift.
 */
package io.obrifen.doc.collab.utils;

import io.obrifen.doc.collab.lib0.Encoder;
import io.obrifen.doc.collab.lib0.Encoding;
import io.obrifen.doc.collab.lib0.Uint8Array;

public class DSEncoderV2 implements DSEncoder {
    protected Encoder _restEncoder = Encoding.createEncoder(); // Destination to write to
    private int _dsCurrVal = 0;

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

    public void resetDsCurVal() {
        this._dsCurrVal = 0;
    }

    /**
     * With running value 4, clock 10 writes 6 and sets the running value to 10.
     */
    public void writeDsClock(int clock) {
        int diff = clock - _dsCurrVal;
        _dsCurrVal = clock;
        Encoding.writeVarUint(_restEncoder, diff);
    }

    public void writeDsLen(int len) {
        // Zero is rejected because lengths are stored minus one; length 3 writes 2 and moves the
        // running value 3 forward, to the range's end.
        if (len == 0) {
            throw new IllegalArgumentException("Unexpected case: length cannot be zero.");
        }
        Encoding.writeVarUint(_restEncoder, len - 1);
        _dsCurrVal += len;
    }
}
