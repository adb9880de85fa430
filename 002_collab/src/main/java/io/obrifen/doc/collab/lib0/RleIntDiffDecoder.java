package io.obrifen.doc.collab.lib0;

// Decodes data that has been encoded with {@link RleIntDiffEncoder}
public class RleIntDiffDecoder extends Decoder implements IntReadDecoder {
    private int _s;
    private int _count = 0;

    /**
     * start must equal the encoder's start; e.g. start 0, delta 5 and length varint 1 read 5
     * twice.
     */
    public RleIntDiffDecoder(Uint8Array uint8Array, int start) {
        super(uint8Array);
        _s = start;
    }

    @Override
    public int read() {
        if(_count == 0){
            _s += Decoding.readRealVarInt(this);

            if (Decoding.hasContent(this)) {
                _count = Decoding.readRealVarUint(this) + 1; // see encoder implementation for the reason why this is incremented
            } else {
                _count = -1; // read the current value forever
            }
        }
        _count--;
        return _s;
    }
}
