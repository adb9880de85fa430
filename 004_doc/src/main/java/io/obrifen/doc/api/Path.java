package io.obrifen.doc.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

/**
 * The position of a node in the tree: the child indexes from the root down to the node, e.g.
 * {@code [section, block, inline]}. Immutable; in JSON an array of ints.
 */
public final class Path {
    private final int[] _indexes;

    private Path(int[] indexes) {
        _indexes = indexes;
    }

    /**
     * @param indexes the child indexes from the root; none for the root itself
     * @return a path holding a copy of the given indexes
     */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static Path of(int... indexes) {
        return new Path(indexes == null ? new int[0] : indexes.clone());
    }

    /**
     * @return the child indexes from the root (a copy)
     */
    @JsonValue
    public int[] getIndexes() {
        return _indexes.clone();
    }

    /**
     * @return the number of indexes; 0 for the root
     */
    public int size() {
        return _indexes.length;
    }

    /**
     * @param level the depth, from 0
     * @return the child index at that depth
     */
    public int get(int level) {
        return _indexes[level];
    }

    /**
     * @return the index of the node in its parent; fails on the root path
     */
    public int getLastIndex() {
        return _indexes[_indexes.length - 1];
    }

    /**
     * @param index a child index
     * @return the path of the child at index under the node of this path
     */
    public Path getChild(int index) {
        int[] indexes = Arrays.copyOf(_indexes, _indexes.length + 1);
        indexes[_indexes.length] = index;
        return new Path(indexes);
    }

    /**
     * @return the path of the parent node; fails on the root path
     */
    public Path getParent() {
        if (_indexes.length == 0) {
            throw new IllegalStateException("The root path has no parent");
        }
        return new Path(Arrays.copyOf(_indexes, _indexes.length - 1));
    }

    /**
     * @param index the new last index
     * @return the path of the sibling at index (same parent)
     */
    public Path getSibling(int index) {
        return getParent().getChild(index);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Path && Arrays.equals(_indexes, ((Path) o)._indexes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(_indexes);
    }

    @Override
    public String toString() {
        return Arrays.toString(_indexes);
    }
}
