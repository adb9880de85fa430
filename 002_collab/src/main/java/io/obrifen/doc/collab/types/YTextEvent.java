package io.obrifen.doc.collab.types;

import io.obrifen.doc.collab.utils.Transaction;
import io.obrifen.doc.collab.utils.YEvent;

import java.util.Set;

/**
 * Event handed to text observers.
 */
public class YTextEvent extends YEvent {

    /**
     * The changed attributes of the type itself (the non-null entries of subs) are read through
     * getKeys.
     */
    public YTextEvent(final YText ytext, final Transaction transaction, final Set<String> subs) {
        super(ytext, transaction);
    }
}
