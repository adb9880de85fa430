/*
 * Collects values that rise by one into runs of start s and length count, which flush writes to
 * the inner encoder.
 */
package io.obrifen.doc.collab.lib0;

public class IncUintOptRleEncoder {
    final Encoder encoder=new Encoder();
    int s=0;
    int count=0;

    public void write(int v){
        // A run starting at 0 never grows, because the decoder marks runs by negating the start
        // and -0 equals 0.
        if(s+count==v &&s!=0 && v!=1){
            count++;
        }else{
            Encoding.flushIncUintOptRleEncoder(this);
            count=1;
            s=v;
        }
    }

    public Uint8Array toUint8Array(){
        Encoding.flushIncUintOptRleEncoder(this);
        return Encoding.toUint8Array(encoder);
    }
}
