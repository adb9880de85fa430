/*
 * Content holding text whose length is counted in UTF-16 units. It splits at an offset, merges
 * with adjacent string content by concatenation and writes the text from a given offset. When a
 * split falls inside a surrogate pair, both halves get U+FFFD, so neither side keeps a lone
 * surrogate.
 */
package io.obrifen.doc.collab.structs;

import io.obrifen.doc.collab.utils.StructStore;
import io.obrifen.doc.collab.utils.Transaction;
import io.obrifen.doc.collab.utils.UpdateDecoder;
import io.obrifen.doc.collab.utils.UpdateEncoder;

import java.util.Arrays;
import java.util.List;

public class ContentString extends AbstractContent {
    private String _str;

    public ContentString( String str) {
        _str = str;
    }

    public String getStr(){
        return _str;
    }

    public void setStr( String str) {
        _str = str;
    }

    @Override
    public int getLength() {
        return _str.length();
    }

    @Override
    public List<Object> getContent() {
        // Yields one element per char, so a surrogate pair gives two elements and an empty string
        // gives one empty element.
        return Arrays.asList(_str.split(""));
    }

    @Override
    public boolean isCountable() {
        return true;
    }

    @Override
    public ContentString copy() {
        return new ContentString(_str);
    }

    @Override
    public ContentString splice(int offset) {
        ContentString right = new ContentString(_str.substring(offset));
        _str = _str.substring(0, offset);

        // a surrogate pair was cut in half; replace both halves with U+FFFD
        int firstCharCode = _str.codePointAt(offset - 1);
        if (firstCharCode >= 0xD800 && firstCharCode <= 0xDBFF) {
            _str = _str.substring(0, offset - 1) + '\uFFFD';
            right._str = '\uFFFD' + right._str.substring(1);
        }

        return right;
    }

    @Override
    public boolean mergeWith(AbstractContent right) {
        if (right instanceof ContentString) {
            // Concatenation keeps the order, with this text first and right's text after it.
            this._str += ((ContentString) right)._str;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void integrate(Transaction transaction, Item item) {

    }

    @Override
    public void delete(Transaction transaction) {

    }

    @Override
    public void gc(StructStore store) {

    }

    @Override
    public void write(UpdateEncoder encoder, int offset) {
        // A nonzero offset writes only the tail, so offset 2 of "hello" writes "llo".
        encoder.writeString((offset == 0) ? _str : _str.substring(offset));
    }

    @Override
    public int getRef() {
        return 4;
    }

    public static ContentString readContentString(UpdateDecoder decoder) {
        return new ContentString(decoder.readString());
    }
}
