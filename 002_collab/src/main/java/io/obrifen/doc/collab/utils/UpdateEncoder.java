/*
 * Write side of an update format: one method per field kind, matching the read methods of the
 * update decoders, with each version free to lay the fields out differently.
 */
package io.obrifen.doc.collab.utils;

import io.obrifen.doc.collab.lib0.Uint8Array;

public interface UpdateEncoder extends DSEncoder{
    void writeLeftID(ID id);
    void writeRightID(ID id);
    void writeClient(int client);
    void writeInfo(int info);
    void writeString(String s);
    void writeParentInfo(boolean isYKey);
    void writeTypeRef(int info);
    void writeLen(int len);
    void writeAny(Object any);
    void writeBuf(Uint8Array buf);
    void writeJSON(Object embed);
    void writeKey(String key);
}
