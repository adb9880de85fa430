/*
 * Lets IntDiffDecoder and IntDiffOptRleDecoder be read through one int call.
 */
package io.obrifen.doc.collab.lib0;

public interface IntReadDecoder {
    int read();
}
