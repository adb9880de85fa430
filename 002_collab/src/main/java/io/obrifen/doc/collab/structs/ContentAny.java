/*
 * A ContentAny holds a list of JSON-like values, and each value takes one clock, so the length
 * equals the list size. splice and mergeWith divide and join runs at a value boundary, and each
 * builds new lists. write sends the values from an offset on, and readContentAny reads back the
 * same count-then-values layout. The integrate, delete and gc hooks do nothing, because plain
 * values hold no links to other items.
 */
package io.obrifen.doc.collab.structs;

import io.obrifen.doc.collab.utils.StructStore;
import io.obrifen.doc.collab.utils.Transaction;
import io.obrifen.doc.collab.utils.UpdateDecoder;
import io.obrifen.doc.collab.utils.UpdateEncoder;

import java.util.ArrayList;
import java.util.List;

/**
 * A run of JSON-like values (null, numbers, strings, booleans, maps, lists, arrays), one clock
 * each.
 */
public class ContentAny extends AbstractContent {
    private List<Object> _arr;

    public ContentAny(List<Object> arr) {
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

    /**
     * The list is copied, but the values in it are shared with the original.
     */
    @Override
    public ContentAny copy() {
        return new ContentAny(new ArrayList<>(_arr));
    }

    @Override
    public ContentAny splice(int offset) {
        // For example, values [a, b, c] split at offset 1 leave [a] here and return [b, c]. Both
        // sides get new lists, so neither is a view of the other.
        ContentAny right = new ContentAny(new ArrayList<>(_arr.subList(offset, _arr.size())));
        _arr = new ArrayList<>(_arr.subList(0, offset));
        return right;
    }

    @Override
    public boolean mergeWith(AbstractContent right) {
        // The merge builds a new list, so a list returned earlier by getContent or getArr is left
        // unchanged. The caller must pass a ContentAny, or the cast fails.
        List<Object> merged = new ArrayList<>(_arr);
        merged.addAll(((ContentAny) right)._arr);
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

    /**
     * Writes the count of values from offset on, then each value.
     */
    @Override
    public void write(UpdateEncoder encoder, int offset) {
        // For example, with 5 values and offset 2, the count 3 is written, followed by values 2 to
        // 4.
        encoder.writeLen(_arr.size() - offset);
        for (int i = offset; i < _arr.size(); i++) {
            encoder.writeAny(_arr.get(i));
        }
    }

    @Override
    public int getRef() {
        return 8;
    }

    /**
     * Mirrors write with offset 0: a count, then that many values.
     */
    public static ContentAny readContentAny(UpdateDecoder decoder) {
        int len = decoder.readLen();
        List<Object> cs = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            cs.add(decoder.readAny());
        }
        return new ContentAny(cs);
    }
}
