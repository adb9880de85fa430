/*
 * Groups unsigned ints into runs of equal values and hands each finished run to
 * Encoding.flushUintOptRleEncoder, which reads the package-visible s and count fields.
 */
package io.obrifen.doc.collab.lib0;

public class UintOptRleEncoder {
    final Encoder encoder = new Encoder();

    int s = 0;
    int count = 0;

    public void write(int v) {
        if (s == v && (s != 0 || count != 1)) {
            count++;
        } else {
            Encoding.flushUintOptRleEncoder(this);
            count = 1;
            s = v;
        }
    }

    public Uint8Array toUint8Array() {
        // Flushes the last pending run before the bytes are taken.
        Encoding.flushUintOptRleEncoder(this);
        return Encoding.toUint8Array(encoder);
    }
}
