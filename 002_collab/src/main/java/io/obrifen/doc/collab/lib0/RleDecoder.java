/*
 * Reads runs from RleEncoder: a value from the reader, then a var uint of the run length minus
 * one, so a value followed by 2 gives three reads.
 */
package io.obrifen.doc.collab.lib0;

import java.util.function.Function;

public class RleDecoder<T> extends Decoder {
    private final Function<Decoder, T> _reader;
    private T _s = null;
    private int _count = 0;
    public RleDecoder(Uint8Array uint8Array, Function<Decoder, T> reader) {
        super(uint8Array);
        _reader = reader;
    }

    public T read(){
        if(_count == 0) {
            _s = _reader.apply(this);
            if (Decoding.hasContent(this)) {
                _count = Decoding.readRealVarUint(this) + 1;
            } else {
                // With no bytes left the last run has no count; -1 only counts down, so that value
                // repeats forever.
                _count = -1;
            }
        }

        _count--;
        return _s;
    }
}
