/*
 * Writes V1 update fields in call order into the inherited rest stream, mirroring UpdateDecoderV1:
 * integers as variable-length unsigned values, info as one byte, strings and keys length-prefixed,
 * and JSON serialized to a string.
 */
package io.obrifen.doc.collab.utils;

import io.obrifen.doc.collab.lib0.Encoding;
import io.obrifen.doc.collab.lib0.Uint8Array;

import org.zkoss.json.JSONValue;

/**
 * Encoder for V1 updates.
 */
public class UpdateEncoderV1 extends DSEncoderV1 implements UpdateEncoder {
    @Override
    public void writeLeftID(ID id) {
        // Client comes before clock, the order UpdateDecoderV1 reads them in.
        Encoding.writeVarUint(_restEncoder, id.getClient());
        Encoding.writeVarUint(_restEncoder, id.getClock());
    }

    @Override
    public void writeRightID(ID id) {
        Encoding.writeVarUint(_restEncoder, id.getClient());
        Encoding.writeVarUint(_restEncoder, id.getClock());
    }

    @Override
    public void writeClient(int client) {
        Encoding.writeVarUint(_restEncoder, client);
    }

    @Override
    public void writeInfo(int info) {
        Encoding.writeUint8(_restEncoder, info);
    }

    @Override
    public void writeString(String s) {
        Encoding.writeVarString(_restEncoder, s);
    }

    @Override
    public void writeParentInfo(boolean isYKey) {
        // The boolean becomes a varuint 1 or 0, which UpdateDecoderV1 compares against 1.
        Encoding.writeVarUint(_restEncoder, isYKey ? 1 : 0);
    }

    @Override
    public void writeTypeRef(int info) {
        Encoding.writeVarUint(_restEncoder, info);
    }

    @Override
    public void writeLen(int len) {
        Encoding.writeVarUint(_restEncoder, len);
    }

    @Override
    public void writeAny(Object any) {
        Encoding.writeAny(_restEncoder, any);
    }

    @Override
    public void writeBuf(Uint8Array buf) {
        Encoding.writeVarUint8Array(_restEncoder, buf);
    }

    @Override
    public void writeJSON(Object embed) {
        Encoding.writeVarString(_restEncoder, JSONValue.toJSONString(embed));
    }

    @Override
    public void writeKey(String key) {
        // Keys are written in full each time; V1 keeps no key table.
        Encoding.writeVarString(_restEncoder, key);
    }
}
