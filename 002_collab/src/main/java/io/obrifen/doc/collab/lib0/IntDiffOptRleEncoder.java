/*
 * Groups values whose difference from the previous one stays the same into runs, with diff, count
 * and the last value s. Flush writes each run to the inner encoder, and toUint8Array flushes the
 * pending run before returning its bytes.
 */
package io.obrifen.doc.collab.lib0;

public class IntDiffOptRleEncoder extends Encoder implements IntWriteEncoder{
    final Encoder encoder=new Encoder();
    private int _s=0;
    int count=0;
    int diff=0;
    @Override
    public void write(int v){
        if(diff==v-_s){
            _s=v;
            count++;
        }else{
            Encoding.flushIntDiffOptRleEncoder(this);
            count=1;
            diff=v-_s;
            _s=v;
        }
    }
    public Uint8Array toUint8Array(){
        Encoding.flushIntDiffOptRleEncoder(this);
        return Encoding.toUint8Array(encoder);
    }
}
