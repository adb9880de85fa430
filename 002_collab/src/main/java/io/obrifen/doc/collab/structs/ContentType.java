/*
 * A ContentType wraps a nested shared type inside an item, so the type's whole subtree hangs off
 * one clock. integrate hands the doc and the owning item to the type. delete walks the type's
 * child list, from the start along right links, and its map values, deleting each child and taking
 * the type out of the transaction's changed set. gc collects the same children, clears the start
 * and map, and for map entries also follows the left chains of overwritten values. write delegates
 * to the type, which first writes its type ref; readContentType switches on that ref to create the
 * matching type class.
 */
package io.obrifen.doc.collab.structs;

import io.obrifen.doc.collab.types.AbstractType;
import io.obrifen.doc.collab.types.YArray;
import io.obrifen.doc.collab.types.YMap;
import io.obrifen.doc.collab.types.YText;
import io.obrifen.doc.collab.types.YXmlElement;
import io.obrifen.doc.collab.types.YXmlFragment;
import io.obrifen.doc.collab.types.YXmlHook;
import io.obrifen.doc.collab.types.YXmlText;
import io.obrifen.doc.collab.utils.StructStore;
import io.obrifen.doc.collab.utils.Transaction;
import io.obrifen.doc.collab.utils.UpdateDecoder;
import io.obrifen.doc.collab.utils.UpdateEncoder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A shared type nested in another one. It has length 1.
 */
public class ContentType extends AbstractContent {
    /**
     * The type is fixed for the life of this content; only its children change.
     */
    private final AbstractType _type;

    public ContentType(AbstractType type) {
        _type = type;
    }

    public AbstractType getType() {
        return _type;
    }

    @Override
    public int getLength() {
        return 1;
    }

    @Override
    public List<Object> getContent() {
        return Collections.singletonList(_type);
    }

    @Override
    public boolean isCountable() {
        return true;
    }

    @Override
    public ContentType copy() {
        // The copy is built from _type.copy(), not from this same instance.
        return new ContentType(_type.copy());
    }

    @Override
    public ContentType splice(int offset) {
        throw new UnsupportedOperationException("Method not implemented");
    }

    @Override
    public boolean mergeWith(AbstractContent right) {
        return false;
    }

    @Override
    public void integrate(Transaction transaction, Item item) {
        // Binds the type to the document and to the item that carries it.
        _type.integrate(transaction.getDoc(), item);
    }

    /**
     * Deletes every child item. Children deleted before this transaction are queued for merging,
     * since they will be collected with their parent. The type then reports no change of its own.
     */
    @Override
    public void delete(Transaction transaction) {
        Item item = _type.getStart();
        while (item != null) {
            deleteChild(transaction, item);
            item = (Item) item.getRight();
        }
        // Only the current item of each key is visited here; earlier overwritten values are not
        // reached by this loop.
        for (Item child : ((java.util.Map<String, Item>) _type.getMap()).values()) {
            deleteChild(transaction, child);
        }
        // Removing the type means no change event is reported for the deleted type itself.
        transaction.getChanged().remove(_type);
    }

    /**
     * A child still alive is deleted now. An already-deleted child whose clock is below the
     * transaction's before-state for its client existed before this transaction, so it is queued
     * for merging. For example, with a before-state of 10, clock 4 is queued and clock 12 is not.
     */
    private static void deleteChild(Transaction transaction, Item item) {
        if (!item.isDeleted()) {
            item.delete(transaction);
        } else if (item.getId().getClock() < transaction.getBeforeState().getOrDefault(item.getId().getClient(), 0)) {
            transaction.getMergeStructs().add(item);
        }
    }

    /**
     * Collects every child item, map values with their overwritten predecessors included.
     */
    @Override
    public void gc(StructStore store) {
        Item item = _type.getStart();
        while (item != null) {
            // The true argument is passed with every child collected through this method.
            item.gc(store, true);
            item = (Item) item.getRight();
        }
        // The start link is cleared after the walk, because the walk reads the right links of the
        // items it collects.
        _type.setStart(null);
        for (Item child : ((java.util.Map<String, Item>) _type.getMap()).values()) {
            while (child != null) {
                child.gc(store, true);
                // The walk follows left links so that the values each key held before its current
                // one are collected too.
                child = (Item) child.getLeft();
            }
        }
        _type.setMap(new HashMap<>());
    }

    @Override
    public void write(UpdateEncoder encoder, int offset) {
        _type.write(encoder);
    }

    @Override
    public int getRef() {
        return 7;
    }

    /**
     * Creates the type named by the type ref that the type's write stored.
     */
    public static ContentType readContentType(UpdateDecoder decoder) {
        // The ref must be one of 0 to 6; any other value throws IllegalStateException.
        int typeRef = decoder.readTypeRef();
        AbstractType type;
        switch (typeRef) {
            case 0:
                type = YArray.readYArray(decoder);
                break;
            case 1:
                type = YMap.readYMap(decoder);
                break;
            case 2:
                type = YText.readYText(decoder);
                break;
            case 3:
                type = YXmlElement.readYXmlElement(decoder);
                break;
            case 4:
                type = YXmlFragment.readYXmlFragment(decoder);
                break;
            case 5:
                type = YXmlHook.readYXmlHook(decoder);
                break;
            case 6:
                type = YXmlText.readYXmlText(decoder);
                break;
            default:
                throw new IllegalStateException("Unexpected type ref " + typeRef);
        }
        return new ContentType(type);
    }
}
