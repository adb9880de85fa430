package io.obrifen.doc.collab.types;

import io.obrifen.doc.collab.utils.Transaction;
import io.obrifen.doc.collab.utils.YEvent;

import java.util.Set;

/**
 * Event handed to XML observers. The changed attributes are read through getKeys, the changed
 * children through getChanges.
 */
public class YXmlEvent extends YEvent {

    public YXmlEvent(final YXmlFragment target, final Set<String> subs, final Transaction transaction) {
        super(target, transaction);
    }
}
