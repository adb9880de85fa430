/*
 * Reads V2 updates, where each kind of field has its own run-length or difference encoded column
 * and only the remaining values sit in the rest stream. The constructor reads every column buffer
 * up front, so each read method takes the next value from its own column and the columns advance
 * independently. Keys are deduplicated: a key read either refers to an earlier key by index or
 * adds a new one.
 */
package io.obrifen.doc.collab.utils;

import io.obrifen.doc.collab.lib0.Decoder;
import io.obrifen.doc.collab.lib0.Decoding;
import io.obrifen.doc.collab.lib0.IntDiffOptRleDecoder;
import io.obrifen.doc.collab.lib0.RleDecoder;
import io.obrifen.doc.collab.lib0.StringDecoder;
import io.obrifen.doc.collab.lib0.Uint8Array;
import io.obrifen.doc.collab.lib0.UintOptRleDecoder;

import java.util.ArrayList;
import java.util.List;

/**
 * Decoder class
 */
public class UpdateDecoderV2 extends DSDecoderV2 implements UpdateDecoder {
    /**
     * Keys already seen in this update, in first-read order; readKey indexes into it.
     */
    private List<String> _keys;
    private IntDiffOptRleDecoder _keyClockDecoder;
    private UintOptRleDecoder _clientDecoder;
    private IntDiffOptRleDecoder _leftClockDecoder;
    private IntDiffOptRleDecoder _rightClockDecoder;
    private RleDecoder<Integer> _infoDecoder;
    private StringDecoder _stringDecoder;
    private RleDecoder<Integer> _parentInfoDecoder;
    private UintOptRleDecoder _typeRefDecoder;
    private UintOptRleDecoder _lenDecoder;
    public UpdateDecoderV2(Decoder decoder) {
        super(decoder);
        _keys = new ArrayList<>();
        // read feature flag - currently unused
        Decoding.readRealVarUint(decoder);
        // The columns follow the flag in a fixed order, each as a length-prefixed byte array, so
        // reordering these lines would misread every field.
        _keyClockDecoder = new IntDiffOptRleDecoder(Decoding.readVarUint8Array(decoder));
        _clientDecoder = new UintOptRleDecoder(Decoding.readVarUint8Array(decoder));
        _leftClockDecoder = new IntDiffOptRleDecoder(Decoding.readVarUint8Array(decoder));
        _rightClockDecoder = new IntDiffOptRleDecoder(Decoding.readVarUint8Array(decoder));
        _infoDecoder = new RleDecoder<>(Decoding.readVarUint8Array(decoder), Decoding::readUint8);
        _stringDecoder = new StringDecoder(Decoding.readVarUint8Array(decoder));
        _parentInfoDecoder = new RleDecoder<>(Decoding.readVarUint8Array(decoder), Decoding::readUint8);
        _typeRefDecoder = new UintOptRleDecoder(Decoding.readVarUint8Array(decoder));
        _lenDecoder = new UintOptRleDecoder(Decoding.readVarUint8Array(decoder));
    }
    @Override
    public ID readLeftID() {
        // Both IDs take their client from the shared client column, while left and right clocks
        // each have a column of their own.
        return new ID(_clientDecoder.read(), _leftClockDecoder.read());
    }

    @Override
    public ID readRightID() {
        return new ID(_clientDecoder.read(), _rightClockDecoder.read());
    }

    @Override
    public int readClient() {
        return _clientDecoder.read();
    }

    @Override
    public int readInfo() {
        return _infoDecoder.read();
    }

    @Override
    public String readString() {
        return _stringDecoder.read();
    }

    @Override
    public boolean readParentInfo() {
        return _parentInfoDecoder.read() == 1;
    }

    @Override
    public int readTypeRef() {
        return _typeRefDecoder.read();
    }

    @Override
    public int readLen() {
        return _lenDecoder.read();
    }

    @Override
    public Object readAny() {
        // Any values, buffers and JSON are not columnar and come from the rest stream.
        return Decoding.readAny(_restDecoder);
    }

    @Override
    public Uint8Array readBuf() {
        return Decoding.readVarUint8Array(_restDecoder);
    }

    @Override
    public Object readJSON() {
        return Decoding.readAny(_restDecoder);
    }

    @Override
    public String readKey() {
        // With two keys stored, clock 1 returns the second; a clock of 2 or more reads a new
        // string from the string column and appends it, so a later clock 2 returns that string.
        int keyClock = _keyClockDecoder.read();
        if (keyClock < _keys.size()) {
            return _keys.get(keyClock);
        } else {
            String key = _stringDecoder.read();
            _keys.add(key);
            return key;
        }
    }
}
