/*
 * Content that stands for a run of deleted units and keeps only their count. Integrating it
 * records the item's ID range in the transaction's delete set and marks the item deleted. It holds
 * no elements, is not countable, merges with adjacent deleted content and serializes as its length
 * alone.
 */
package io.obrifen.doc.collab.structs;

import io.obrifen.doc.collab.utils.DeleteSet;
import io.obrifen.doc.collab.utils.StructStore;
import io.obrifen.doc.collab.utils.Transaction;
import io.obrifen.doc.collab.utils.UpdateDecoder;
import io.obrifen.doc.collab.utils.UpdateEncoder;

import java.util.Collections;
import java.util.List;

public class ContentDeleted extends AbstractContent {
    private int _len;

    public ContentDeleted(int len) {
        _len = len;
    }

    @Override
    public int getLength() {
        return _len;
    }

    @Override
    public List<Object> getContent() {
        return Collections.emptyList();
    }

    @Override
    public boolean isCountable() {
        return false;
    }

    @Override
    public ContentDeleted copy() {
        return new ContentDeleted(_len);
    }

    @Override
    public ContentDeleted splice(int offset) {
        // Example: a length of 5 split at 2 leaves 2 here and returns 3.
        ContentDeleted right = new ContentDeleted(_len - offset);
        _len = offset;
        return right;
    }

    @Override
    public boolean mergeWith(AbstractContent right) {
        if (right instanceof ContentDeleted) {
            // Merging sums the lengths, so 2 and 3 become 5; any other content type is refused.
            this._len += ((ContentDeleted) right)._len;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void integrate(Transaction transaction, Item item) {
        // Adds the range that starts at the item's clock and spans _len clocks for that client.
        DeleteSet.addToDeleteSet(transaction.getDeleteSet(), item.getId().getClient(), item.getId().getClock(), _len);
        item.markDeleted();
    }

    @Override
    public void delete(Transaction transaction) {
    }

    @Override
    public void gc(StructStore store) {
    }

    @Override
    public void write(UpdateEncoder encoder, int offset) {
        // Writes only the part from offset on: length 5 at offset 2 writes 3.
        encoder.writeLen(_len - offset);
    }

    @Override
    public int getRef() {
        return 1;
    }

    public static ContentDeleted readContentDeleted(UpdateDecoder decoder) {
        return new ContentDeleted(decoder.readLen());
    }
}
