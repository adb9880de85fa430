/*
 * Writes a value once per run of equal values, with the writer, and adds the run's length minus
 * one when the next value differs.
 */
package io.obrifen.doc.collab.lib0;

import java.util.function.BiConsumer;

public class RleEncoder<T> extends Encoder {
    private final BiConsumer<Encoder, T> _writer;
    private T _s = null;
    private int _count = 0;

    public RleEncoder(BiConsumer<Encoder, T> writer) {
        _writer = writer;
    }

    public void write(T v) {
        // A null value never extends a run, so each null starts a new one.
        if(_s != null && _s.equals(v)){
            _count++;
        } else {
            if(_count > 0){
                // A count is written only when a new run starts, so the final run has none, which
                // RleDecoder reads as repeating forever.
                Encoding.writeVarUint(this,_count - 1);
            }
            _count = 1;
            _writer.accept(this,v);
            _s = v;
        }
    }
}
