/*
 * Event object that YArray.callObserver hands to the array's observers, built from the array and
 * transaction.
 */
package io.obrifen.doc.collab.types;

import io.obrifen.doc.collab.utils.Transaction;
import io.obrifen.doc.collab.utils.YEvent;

public class YArrayEvent extends YEvent {
    public YArrayEvent(final YArray target, final Transaction transaction) {
        super(target, transaction);
    }
}
