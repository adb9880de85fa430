/*
 * Holds an ID and a length as the common state of struct types. mergeWith defaults to refusing a
 * merge, while isDeleted, both write overloads and integrate throw UnsupportedOperationException
 * until overridden.
 */
package io.obrifen.doc.collab.structs;

import io.obrifen.doc.collab.utils.ID;
import io.obrifen.doc.collab.utils.Transaction;
import io.obrifen.doc.collab.utils.UpdateEncoder;

public class AbstractStruct {
    private ID _id;
    private int _length;

    public AbstractStruct(ID id, int length) {
        _id = id;
        _length = length;
    }

    public ID getId() {
        return _id;
    }

    public int length() {
        return _length;
    }

    /**
     * The ID has no setter, so only the length can change after construction.
     */
    public void setLength(int length) {
        _length = length;
    }

    public boolean isDeleted() {
        throw new UnsupportedOperationException("Method not implemented");
    }

    public boolean mergeWith(AbstractStruct right) {
        // Default: never merges.
        return false;
    }

    public void write(Object encoder, int offset, int encodingRef) {
        throw new UnsupportedOperationException("Method not implemented");
    }

    public void write(UpdateEncoder encoder, int offset) {
        throw new UnsupportedOperationException("Method not implemented");
    }

    public void integrate(Transaction transaction, int offset) {
        throw new UnsupportedOperationException("Method not implemented");
    }
}
