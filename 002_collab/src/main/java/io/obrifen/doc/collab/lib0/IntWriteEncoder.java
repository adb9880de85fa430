/*
 * Lets IntDiffEncoder and IntDiffOptRleEncoder be written through one int call.
 */
package io.obrifen.doc.collab.lib0;

public interface IntWriteEncoder {
    void write(int value);
}
