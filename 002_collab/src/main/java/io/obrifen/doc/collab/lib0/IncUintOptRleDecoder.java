/*
 * Reads back runs of ints that rise by one each step. A non-negative head is a single value. A
 * negative head starts a run.
 */
package io.obrifen.doc.collab.lib0;

public class IncUintOptRleDecoder extends Decoder{
    private int _s=0;
    private int _count=0;
    public IncUintOptRleDecoder(Uint8Array uint8Array) {
        super(uint8Array);
    }
    public int read(){
        if(_count==0){
            _s= Decoding.readRealVarInt(this);
            boolean isNegative=_s<0;
            _count=1;
            // The start is stored negated and the count is a var uint plus two, so head -5 then 1
            // reads 5, 6, 7.
            if(isNegative){
                _s=-_s;
                _count= Decoding.readRealVarUint(this)+2;
            }
        }
        _count--;
        return _s++;
    }
}
