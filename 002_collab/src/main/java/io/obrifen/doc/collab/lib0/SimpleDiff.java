/*
 * Describes one edit: at index, remove that many items, then insert a value. The fields have no
 * setters. equals and hashCode use all three fields, so equal diffs hash alike and can serve as
 * map keys.
 */
package io.obrifen.doc.collab.lib0;

import org.zkoss.lang.Objects;

public class SimpleDiff<T> {
    private int _index;
    private int _remove;
    private T _insert;

    public SimpleDiff(int index, int remove, T insert) {
        _index = index;
        _remove = remove;
        _insert = insert;
    }

    public int getIndex() {
        return _index;
    }

    public int getRemove() {
        return _remove;
    }

    public T getInsert() {
        return _insert;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof SimpleDiff) {
            SimpleDiff other = (SimpleDiff) obj;
            // Any SimpleDiff compares, whatever its type argument, because the cast is raw.
            return _index == other._index && _remove == other._remove && Objects.equals(_insert, other._insert);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, keeping hashCode consistent with equals.
        return java.util.Objects.hash(_index, _remove, _insert);
    }
}
