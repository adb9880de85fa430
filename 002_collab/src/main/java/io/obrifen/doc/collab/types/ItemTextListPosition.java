/*
 * Cursor for walking the items of a text: it sits between a left and a right item, counts in index
 * the visible length of the non-format content passed, and keeps the formatting attributes in
 * effect at that point. Each forward step applies a format item to the attributes or adds a
 * content item's length to the index, then moves one item right.
 */
package io.obrifen.doc.collab.types;

import io.obrifen.doc.collab.structs.ContentFormat;
import io.obrifen.doc.collab.structs.Item;

import java.util.HashMap;
import java.util.Map;

/**
 * Cursor over the items of a text, tracking its left and right items, its index and the
 * formatting attributes in effect at that position.
 */
public class ItemTextListPosition {
    private Item _left;
    private Item _right;
    private int _index;
    private Map<String, Object> _currentAttributes;

    public ItemTextListPosition(Item left, Item right, int index, Map<String, Object> currentAttributes) {
        this._left = left;
        this._right = right;
        this._index = index;
        // Copied so that forward changes only this cursor's attributes, not the caller's map.
        this._currentAttributes = new HashMap<>(currentAttributes);
    }

    public void forward() {
        // Callers must check that a right item exists before stepping.
        if (this._right == null) {
            throw new IllegalStateException("Unexpected case: right item is null.");
        }
        // A format item changes attributes but not index; deleted format items are ignored.
        if (this._right.getContent() instanceof ContentFormat) {
            if (!this._right.isDeleted()) {
                YText.updateCurrentAttributes(this._currentAttributes, (ContentFormat) this._right.getContent());
            }
        } else {
            if (!this._right.isDeleted()) {
                // Deleted content is passed without adding to the index.
                this._index += this._right.length();
            }
        }
        // The cursor moves past right even when it is deleted.
        this._left = this._right;
        this._right = (Item) this._right.getRight();
    }

    public Item getLeft() {
        return _left;
    }

    public void setLeft(Item _left) {
        this._left = _left;
    }

    public Item getRight() {
        return _right;
    }

    public void setRight(Item _right) {
        this._right = _right;
    }

    public int getIndex() {
        return _index;
    }

    public void setIndex(int index) {
        this._index = index;
    }

    public Map<String, Object> getCurrentAttributes() {
        return _currentAttributes;
    }
}
