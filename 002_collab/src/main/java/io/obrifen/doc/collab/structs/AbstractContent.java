/*
 * Base type for an Item's payload, covering length, element list, the isCountable flag, copy,
 * split, merge, integration, deletion, garbage collection and serialization. Every method here
 * throws UnsupportedOperationException, so a subclass must override each one that gets called.
 */
package io.obrifen.doc.collab.structs;

import io.obrifen.doc.collab.utils.StructStore;
import io.obrifen.doc.collab.utils.Transaction;
import io.obrifen.doc.collab.utils.UpdateEncoder;

import java.util.List;

public abstract class AbstractContent {
    public int getLength() {
        throw new UnsupportedOperationException("Method not implemented");
    }

    public List<Object> getContent() {
        throw new UnsupportedOperationException("Method not implemented");
    }

    public boolean isCountable() {
        throw new UnsupportedOperationException("Method not implemented");
    }

    public AbstractContent copy() {
        throw new UnsupportedOperationException("Method not implemented");
    }

    /**
     * The shown subclasses keep the first offset units in this object and return the rest as a new
     * one.
     */
    public AbstractContent splice(int offset) {
        throw new UnsupportedOperationException("Method not implemented");
    }

    /**
     * Returns whether right was absorbed into this object; the shown subclasses return false when
     * the content types differ.
     */
    public boolean mergeWith(AbstractContent right) {
        throw new UnsupportedOperationException("Method not implemented");
    }

    public void integrate(Transaction transaction, Item item) {
        throw new UnsupportedOperationException("Method not implemented");
    }

    public void delete(Transaction transaction) {
        throw new UnsupportedOperationException("Method not implemented");
    }

    public void gc(StructStore store) {
        throw new UnsupportedOperationException("Method not implemented");
    }

    public void write(UpdateEncoder encoder, int offset) {
        throw new UnsupportedOperationException("Method not implemented");
    }

    /**
     * The shown subclasses each return a fixed number: 1, 4 or 5.
     */
    public int getRef() {
        throw new UnsupportedOperationException("Method not implemented");
    }
}
