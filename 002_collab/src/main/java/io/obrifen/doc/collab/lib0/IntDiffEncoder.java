/*
 * Writes each int as its difference from the previous one, beginning at start, for IntDiffDecoder.
 */
package io.obrifen.doc.collab.lib0;

public class IntDiffEncoder extends Encoder implements IntWriteEncoder{
    private int _s;

    public IntDiffEncoder(int start) {
        _s=start;
    }
    @Override
    public void write(int v){
        Encoding.writeVarInt(this,v-_s);
        _s=v;
    }
}
