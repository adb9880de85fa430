/*
 * Rebuilds ints from stored differences, e.g. start 10 with diffs 2 and -1 reads 12, then 11.
 */
package io.obrifen.doc.collab.lib0;

public class IntDiffDecoder extends Decoder implements IntReadDecoder{
    private int _s;

    public IntDiffDecoder(Uint8Array uint8Array, int start) {
        super(uint8Array);
        _s=start;
    }
    @Override
    public int read(){
        _s+= Decoding.readRealVarInt(this);
        return _s;
    }

}
