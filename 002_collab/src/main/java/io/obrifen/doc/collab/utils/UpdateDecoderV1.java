/*
 * Reads V1 update fields from a single rest stream, each call consuming the next value, so callers
 * must read fields in exactly the order they were written. Integers are variable-length unsigned
 * values, info is one byte, strings and keys are length-prefixed, and JSON is parsed from a
 * string.
 */
package io.obrifen.doc.collab.utils;

import io.obrifen.doc.collab.lib0.Buffer;
import io.obrifen.doc.collab.lib0.Decoder;
import io.obrifen.doc.collab.lib0.Decoding;
import io.obrifen.doc.collab.lib0.Uint8Array;

import org.zkoss.json.JSONValue;

/**
 * Decoder for V1-encoded updates.
 */
public class UpdateDecoderV1 extends DSDecoderV1 implements UpdateDecoder {
    public UpdateDecoderV1(Decoder decoder) {
        super(decoder);
    }
    @Override
    public ID readLeftID() {
        // Java evaluates arguments left to right, so the client is read before the clock;
        // readRightID uses the same layout.
        return ID.createID(
            Decoding.readRealVarUint(_restDecoder),
            Decoding.readRealVarUint(_restDecoder)
        );
    }

    @Override
    public ID readRightID() {
        return ID.createID(
                Decoding.readRealVarUint(_restDecoder),
                Decoding.readRealVarUint(_restDecoder)
        );
    }

    @Override
    public int readClient() {
        return Decoding.readRealVarUint(_restDecoder);
    }

    @Override
    public int readInfo() {
        return Decoding.readUint8(_restDecoder);
    }

    @Override
    public String readString() {
        return Decoding.readVarString(_restDecoder);
    }

    @Override
    public boolean readParentInfo() {
        // Only the value 1 gives true; 0 and every other value give false.
        return Decoding.readRealVarUint(_restDecoder) == 1;
    }

    @Override
    public int readTypeRef() {
        return Decoding.readRealVarUint(_restDecoder);
    }

    @Override
    public int readLen() {
        return Decoding.readRealVarUint(_restDecoder);
    }

    @Override
    public Object readAny() {
        return Decoding.readAny(_restDecoder);
    }

    @Override
    public Uint8Array readBuf() {
        return Buffer.copyUint8Array(Decoding.readVarUint8Array(_restDecoder));
    }

    @Override
    public Object readJSON() {
        // JSON is stored as text and parsed here, while UpdateDecoderV2 reads it with readAny.
        return JSONValue.parse(Decoding.readVarString(_restDecoder));
    }

    @Override
    public String readKey() {
        return Decoding.readVarString(_restDecoder);
    }
}
