/*
 * Immutable holder pairing a shared type with an index inside it and an association value; each
 * field is set once in a constructor and only read back through getters.
 */
package io.obrifen.doc.collab.utils;

import io.obrifen.doc.collab.types.AbstractType;

public class AbsolutePosition {
    private final AbstractType _type;
    private final int _index;
    private final int _assoc;
    public AbsolutePosition(AbstractType type, int index, int assoc) {
        this._type = type;
        this._index = index;
        this._assoc = assoc;
    }

    /**
     * Shorthand that fixes the association value to 0.
     */
    public AbsolutePosition(AbstractType type, int index) {
        this(type, index, 0);
    }

    public AbstractType getType() {
        return _type;
    }

    public int getIndex() {
        return _index;
    }

    public int getAssoc() {
        return _assoc;
    }
}
