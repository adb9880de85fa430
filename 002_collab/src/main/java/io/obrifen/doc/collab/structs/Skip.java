/*
 * Placeholder for a range of clocks with no data. It counts as deleted and merges with any Skip by
 * adding lengths. It cannot be integrated, and it is encoded as ref 10 followed by its remaining
 * length.
 */
package io.obrifen.doc.collab.structs;

import io.obrifen.doc.collab.lib0.Encoding;
import io.obrifen.doc.collab.utils.ID;
import io.obrifen.doc.collab.utils.StructStore;
import io.obrifen.doc.collab.utils.Transaction;
import io.obrifen.doc.collab.utils.UpdateEncoder;

public class Skip extends AbstractStruct{
    /**
     * Item's decoder table rejects ref 10, because a Skip carries no item content.
     */
    private static final int _structSkipRefNumber = 10;

    public Skip(ID id, int length) {
        super(id, length);
    }

    @Override
    public boolean isDeleted() { return true; }

    public void delete() {}

    @Override
    public boolean mergeWith(AbstractStruct right) {
        if (!(right instanceof Skip)) {
            return false;
        }
        // Lengths add, so 3 and 4 give 7; the IDs are not checked for adjacency.
        setLength(length() + right.length());
        return true;
    }

    @Override
    public void integrate(Transaction transaction, int offset) {
        throw new UnsupportedOperationException("Skip structs cannot be integrated.");
    }

    @Override
    public void write(UpdateEncoder encoder, int offset) {
        encoder.writeInfo(_structSkipRefNumber);
        // write the length of the skipped range
        Encoding.writeVarUint(encoder.getRestEncoder(), length() - offset);
    }

    public Integer getMissing(Transaction transaction, StructStore store) {
        // null reports that there is no missing dependency.
        return null;
    }
}
