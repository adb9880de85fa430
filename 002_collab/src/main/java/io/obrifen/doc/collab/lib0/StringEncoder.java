/*
 * Packs a sequence of strings into one byte array: the text of all strings joined, then their
 * UTF-16 lengths run-length encoded, so a row of equal lengths costs little.
 */
package io.obrifen.doc.collab.lib0;

import java.util.ArrayList;
import java.util.List;

public class StringEncoder {
    private final List<String> _sarr = new ArrayList<>();
    private String _s = "";
    private final UintOptRleEncoder _lensE = new UintOptRleEncoder();

    public void write(String string) {
        _s += string;
        // Pending text moves into the chunk list once it exceeds 19 chars, which keeps each += on
        // a short string; the chunks are joined only in toUint8Array.
        if (_s.length() > 19) {
            _sarr.add(_s);
            _s = "";
        }
        _lensE.write(string.length());
    }

    public Uint8Array toUint8Array() {
        Encoder encoder = new Encoder();
        _sarr.add(_s);
        _s = "";
        Encoding.writeVarString(encoder, String.join("", _sarr));
        Encoding.writeUint8Array(encoder, _lensE.toUint8Array());
        return Encoding.toUint8Array(encoder);
    }
}
