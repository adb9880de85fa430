/*
 * Reads back strings packed as one concatenated text followed by RLE-coded lengths. The
 * constructor reads the text first; each read then takes the next length and cuts that many UTF-16
 * units from a running position, so reads must follow the write order.
 */
package io.obrifen.doc.collab.lib0;

public class StringDecoder {
    private final UintOptRleDecoder _decoder;
    private final String _str;
    private int _spos = 0;

    public StringDecoder(Uint8Array uint8Array) {
        _decoder = new UintOptRleDecoder(uint8Array);
        _str = Decoding.readVarString(_decoder);
    }

    public String read() {
        int end = _spos + _decoder.read();
        String res = _str.substring(_spos, end);
        _spos = end;
        return res;
    }
}
