/*
 * Pairs an item with an offset into it, as returned by Item.followRedone for a chased ID.
 */
package io.obrifen.doc.collab.structs;

public class ItemResult {

    private final Item _item;

    private final int _diff;

    public ItemResult(Item item, int diff) {
        this._item = item;
        this._diff = diff;
    }

    public Item getItem() {
        return _item;
    }

    public int getDiff() {
        return _diff;
    }
}
