/*
 * Contract for reading delete-set clocks and lengths from an underlying decoder.
 */
package io.obrifen.doc.collab.utils;

import io.obrifen.doc.collab.lib0.Decoder;

public interface DSDecoder {
    public Decoder getRestDecoder();
    public void resetDsCurVal();
    public int readDsClock();
    public int readDsLen();
}
