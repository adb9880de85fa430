package io.obrifen.doc.collab.structs;

import io.obrifen.doc.collab.utils.ID;
import io.obrifen.doc.collab.utils.StructStore;
import io.obrifen.doc.collab.utils.Transaction;
import io.obrifen.doc.collab.utils.UpdateEncoder;

/**
 * A garbage-collected clock range: it keeps only its length and always reads as deleted.
 */
public class GC extends AbstractStruct {
    /**
     * Matches the ref 0 entry in Item's content table.
     */
    private static final int _structGCRefNumber = 0;

    public GC(ID id, int length) {
        super(id, length);
    }

    @Override
    public boolean isDeleted() {
        return true;
    }

    @Override
    public boolean mergeWith(AbstractStruct right) {
        if (!(right instanceof GC)) {
            return false;
        }
        setLength(length() + right.length());
        return true;
    }

    /**
     * The first offset clocks already exist, so only the rest is added to the store.
     */
    @Override
    public void integrate(Transaction transaction, int offset) {
        if (offset > 0) {
            getId().setClock(getId().getClock() + offset);
            setLength(length() - offset);
        }
        StructStore.addStruct(transaction.getDoc().getStore(), this);
    }

    @Override
    public void write(UpdateEncoder encoder, int offset) {
        encoder.writeInfo(_structGCRefNumber);
        encoder.writeLen(length() - offset);
    }
}
