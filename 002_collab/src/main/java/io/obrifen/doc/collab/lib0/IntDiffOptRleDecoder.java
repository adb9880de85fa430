/*
 * Reads runs of ints that change by a fixed step, starting from 0. A head without the low bit
 * gives one step; with it, a var uint count follows.
 */
package io.obrifen.doc.collab.lib0;

public class IntDiffOptRleDecoder extends Decoder implements IntReadDecoder{
    private int _s=0;
    private int _count=0;
    private int _diff=0;

    public IntDiffOptRleDecoder(Uint8Array uint8Array) {
        super(uint8Array);
    }
    @Override
    public int read(){
        if(_count==0){
            int diff= Decoding.readRealVarInt(this);
            // The low bit flags a run and the rest is the step, so head 5 means step 2, repeated
            // count plus two times.
            boolean hasCount=(diff&1)!=0;
            _diff=diff>>1;
            _count=1;
            if(hasCount){
                _count= Decoding.readRealVarUint(this)+2;
            }
        }
        _s+=_diff;
        _count--;
        return _s;
    }
}
