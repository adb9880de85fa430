/*
 * Pairs an encoded update held as a Uint8Array with a map of int to int, and only the update can
 * be replaced afterwards.
 */
package io.obrifen.doc.collab.utils;

import io.obrifen.doc.collab.lib0.Uint8Array;

import java.util.Map;

public class StructResult {
    private Uint8Array _update;
    /**
     * It has the same Integer-to-Integer shape as the state vectors in Transaction.
     */
    private Map<Integer, Integer> _missing;

    public StructResult(Uint8Array update, Map<Integer, Integer> missing){
        _update = update;
        _missing = missing;
    }

    public Uint8Array getUpdate() {
        return _update;
    }

    public void setUpdate(Uint8Array update) {
        _update = update;
    }

    public Map<Integer, Integer> getMissing() {
        return _missing;
    }
}
