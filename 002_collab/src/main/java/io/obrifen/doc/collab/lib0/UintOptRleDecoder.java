/*
 * Decodes unsigned ints stored as optional runs. A non-negative varint is a single value; a
 * negative one gives the value by its magnitude and is followed by a run length.
 */
package io.obrifen.doc.collab.lib0;

public class UintOptRleDecoder extends Decoder {
    private int _s = 0;
    private int _count = 0;

    public UintOptRleDecoder(Uint8Array uint8Array) {
        super(uint8Array);
    }

    public int read() {
        if (_count == 0) {
            _s = Decoding.readRealVarInt(this);

            // a negative value is followed by the length of its run
            boolean isNegative = _s < 0;
            _count = 1;

            if (isNegative) {
                _s = -_s;
                // Run lengths are stored minus 2, so -5 followed by 3 returns 5 on the next five
                // reads.
                _count = Decoding.readRealVarUint(this) + 2;
            }
        }

        _count--;
        return _s;
    }
}
