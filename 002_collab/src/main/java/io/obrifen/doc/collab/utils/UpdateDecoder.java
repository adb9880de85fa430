package io.obrifen.doc.collab.utils;

import io.obrifen.doc.collab.lib0.Uint8Array;

/**
 * Each read has a matching write in UpdateEncoder, and values must be read in the order they
 * were written.
 */
public interface UpdateDecoder extends DSDecoder {
    ID readLeftID();
    ID readRightID();
    int readClient();
    int readInfo();
    String readString();
    boolean readParentInfo();
    int readTypeRef();
    int readLen();
    Object readAny();
    Uint8Array readBuf();
    Object readJSON();
    String readKey();
}
