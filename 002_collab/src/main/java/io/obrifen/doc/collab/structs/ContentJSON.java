/*
 * A ContentJSON holds a list of values from the older update format, with one clock per value. It
 * splits and merges like ContentAny. On the wire, each value is a JSON string produced by
 * JSONValue.toJSONString and parsed back by JSONValue.parse, and a null value is sent as the
 * string "undefined". The integrate, delete and gc hooks do nothing.
 */
package io.obrifen.doc.collab.structs;

import io.obrifen.doc.collab.utils.StructStore;
import io.obrifen.doc.collab.utils.Transaction;
import io.obrifen.doc.collab.utils.UpdateDecoder;
import io.obrifen.doc.collab.utils.UpdateEncoder;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.json.JSONValue;

/**
 * A run of JSON values from the older update format, each stored as a JSON string; "undefined"
 * stands for a missing value and reads back as null.
 */
public class ContentJSON extends AbstractContent {
    private List<Object> _arr;

    public ContentJSON(List<Object> arr) {
        _arr = arr;
    }

    public List<Object> getArr() {
        return _arr;
    }

    public void setArr(List<Object> arr) {
        _arr = arr;
    }

    @Override
    public int getLength() {
        return _arr.size();
    }

    @Override
    public List<Object> getContent() {
        return _arr;
    }

    @Override
    public boolean isCountable() {
        return true;
    }

    @Override
    public ContentJSON copy() {
        return new ContentJSON(new ArrayList<>(_arr));
    }

    @Override
    public ContentJSON splice(int offset) {
        // For example, [x, y, z] split at offset 2 keeps [x, y] here and returns [z], each in its
        // own new list.
        ContentJSON right = new ContentJSON(new ArrayList<>(_arr.subList(offset, _arr.size())));
        _arr = new ArrayList<>(_arr.subList(0, offset));
        return right;
    }

    @Override
    public boolean mergeWith(AbstractContent right) {
        // The merge builds a new list rather than appending to the current one. The cast requires
        // the right side to be a ContentJSON.
        List<Object> merged = new ArrayList<>(_arr);
        merged.addAll(((ContentJSON) right)._arr);
        _arr = merged;
        return true;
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
        // Only the values from offset on are counted and sent; for example, 4 values with offset 1
        // write the count 3.
        encoder.writeLen(_arr.size() - offset);
        for (int i = offset; i < _arr.size(); i++) {
            Object c = _arr.get(i);
            // A null value becomes the literal "undefined" instead of JSON null.
            encoder.writeString(c == null ? "undefined" : JSONValue.toJSONString(c));
        }
    }

    @Override
    public int getRef() {
        return 2;
    }

    public static ContentJSON readContentJSON(UpdateDecoder decoder) {
        int len = decoder.readLen();
        List<Object> cs = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            String c = decoder.readString();
            // Reading gives null for both "undefined" and, through parsing, a JSON "null" string.
            cs.add("undefined".equals(c) ? null : JSONValue.parse(c));
        }
        return new ContentJSON(cs);
    }
}
