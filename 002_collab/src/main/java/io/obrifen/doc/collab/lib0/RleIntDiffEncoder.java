package io.obrifen.doc.collab.lib0;

// Run-length encoder for the differences between consecutive ints.
public class RleIntDiffEncoder extends Encoder implements IntWriteEncoder {
    private int _s;
    private int _count;

    public RleIntDiffEncoder(int start) {
        _s = start;
        _count = 0;
    }

    @Override
    public void write(int v) {
        // _count > 0 makes the first write emit a delta even when v equals start; e.g. start 4
        // then 4, 4 writes delta 0 and later length 1.
        if(_s == v && _count > 0){
            _count++;
        }else{
            if(_count > 0){
                // flush the length of the previous run
                Encoding.writeVarUint(this,_count - 1);
            }
            _count = 1;
            // write the difference to the previous value
            Encoding.writeVarInt(this,v - _s);
            _s = v;
        }
    }
}
