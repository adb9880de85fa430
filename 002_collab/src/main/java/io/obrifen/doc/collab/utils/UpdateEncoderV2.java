package io.obrifen.doc.collab.utils;

import io.obrifen.doc.collab.lib0.Encoder;
import io.obrifen.doc.collab.lib0.Encoding;
import io.obrifen.doc.collab.lib0.IntDiffOptRleEncoder;
import io.obrifen.doc.collab.lib0.RleEncoder;
import io.obrifen.doc.collab.lib0.StringEncoder;
import io.obrifen.doc.collab.lib0.Uint8Array;
import io.obrifen.doc.collab.lib0.UintOptRleEncoder;

import java.util.HashMap;
import java.util.Map;

/**
 * Encoder for V2 updates. Each kind of field goes to its own column, and toUint8Array writes the
 * columns in the order UpdateDecoderV2 reads them, followed by the rest encoder.
 */
public class UpdateEncoderV2 extends DSEncoderV2 implements UpdateEncoder {
    private final Map<String, Integer> _keyMap = new HashMap<>();
    private int _keyClock = 0;
    private final IntDiffOptRleEncoder _keyClockEncoder = new IntDiffOptRleEncoder();
    private final UintOptRleEncoder _clientEncoder = new UintOptRleEncoder();
    private final IntDiffOptRleEncoder _leftClockEncoder = new IntDiffOptRleEncoder();
    private final IntDiffOptRleEncoder _rightClockEncoder = new IntDiffOptRleEncoder();
    private final RleEncoder<Integer> _infoEncoder = new RleEncoder<>(Encoding::writeUint8);
    private final StringEncoder _stringEncoder = new StringEncoder();
    private final RleEncoder<Integer> _parentInfoEncoder = new RleEncoder<>(Encoding::writeUint8);
    private final UintOptRleEncoder _typeRefEncoder = new UintOptRleEncoder();
    private final UintOptRleEncoder _lenEncoder = new UintOptRleEncoder();

    /**
     * Layout: feature flag 0, then the length-prefixed columns key clock, client, left clock,
     * right clock, info, string, parent info, type ref, len, then the rest bytes without a length.
     */
    @Override
    public Uint8Array toUint8Array() {
        Encoder encoder = Encoding.createEncoder();
        Encoding.writeVarUint(encoder, 0);
        Encoding.writeVarUint8Array(encoder, _keyClockEncoder.toUint8Array());
        Encoding.writeVarUint8Array(encoder, _clientEncoder.toUint8Array());
        Encoding.writeVarUint8Array(encoder, _leftClockEncoder.toUint8Array());
        Encoding.writeVarUint8Array(encoder, _rightClockEncoder.toUint8Array());
        Encoding.writeVarUint8Array(encoder, Encoding.toUint8Array(_infoEncoder));
        Encoding.writeVarUint8Array(encoder, _stringEncoder.toUint8Array());
        Encoding.writeVarUint8Array(encoder, Encoding.toUint8Array(_parentInfoEncoder));
        Encoding.writeVarUint8Array(encoder, _typeRefEncoder.toUint8Array());
        Encoding.writeVarUint8Array(encoder, _lenEncoder.toUint8Array());
        Encoding.writeUint8Array(encoder, Encoding.toUint8Array(_restEncoder));
        return Encoding.toUint8Array(encoder);
    }

    @Override
    public void writeLeftID(ID id) {
        // Left and right IDs share the client column but keep separate clock columns.
        _clientEncoder.write(id.getClient());
        _leftClockEncoder.write(id.getClock());
    }

    @Override
    public void writeRightID(ID id) {
        _clientEncoder.write(id.getClient());
        _rightClockEncoder.write(id.getClock());
    }

    @Override
    public void writeClient(int client) {
        _clientEncoder.write(client);
    }

    @Override
    public void writeInfo(int info) {
        _infoEncoder.write(info);
    }

    @Override
    public void writeString(String s) {
        _stringEncoder.write(s);
    }

    @Override
    public void writeParentInfo(boolean isYKey) {
        _parentInfoEncoder.write(isYKey ? 1 : 0);
    }

    @Override
    public void writeTypeRef(int info) {
        _typeRefEncoder.write(info);
    }

    @Override
    public void writeLen(int len) {
        _lenEncoder.write(len);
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
        // V2 writes JSON values with writeAny, which readJSON reads back with readAny.
        Encoding.writeAny(_restEncoder, embed);
    }

    /**
     * A new key gets the next key clock and its string; a key already written only repeats its
     * clock, which the decoder maps back to the string.
     */
    @Override
    public void writeKey(String key) {
        Integer clock = _keyMap.get(key);
        if (clock == null) {
            _keyMap.put(key, _keyClock);
            _keyClockEncoder.write(_keyClock++);
            _stringEncoder.write(key);
        } else {
            _keyClockEncoder.write(clock);
        }
    }
}
