/*
 * Event handed to map observers, carrying the key set passed to callObserver, stored as given
 * rather than copied.
 */
package io.obrifen.doc.collab.types;

import io.obrifen.doc.collab.utils.Transaction;
import io.obrifen.doc.collab.utils.YEvent;

import java.util.Set;

public class YMapEvent extends YEvent {
    private final Set<String> _keysChanged;

    public YMapEvent(final YMap ymap, final Transaction transaction, final Set<String> subs) {
        super(ymap, transaction);
        _keysChanged = subs;
    }

    public Set<String> getKeysChanged() {
        return _keysChanged;
    }
}
