/*
 * Package-private contract for writing delete-set clocks and lengths into a replaceable encoder
 * and taking the result as bytes; resetDsCurVal clears any running state the encoding keeps.
 */
package io.obrifen.doc.collab.utils;

import io.obrifen.doc.collab.lib0.Encoder;
import io.obrifen.doc.collab.lib0.Uint8Array;

interface DSEncoder {
    public Encoder getRestEncoder();
    public void setRestEncoder(Encoder restEncoder);
    public Uint8Array toUint8Array();
    public void resetDsCurVal();
    public void writeDsClock(int clock);
    public void writeDsLen(int len);
}
