package io.obrifen.doc.collab.lib0;

/**
 * Helpers to create and copy Uint8Arrays.
 */
public class Buffer {
    private Buffer() {
    }

    /**
     * Create a zero-filled Uint8Array of the given length.
     */
    public static Uint8Array createUint8ArrayFromLen(int len) {
        return new Uint8Array(len);
    }

    /**
     * Copy the content of an Uint8Array into a new one that shares no bytes with it.
     */
    public static Uint8Array copyUint8Array(Uint8Array uint8Array) {
        return new Uint8Array(uint8Array);
    }
}
