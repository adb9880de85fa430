package io.obrifen.doc.collab.types;

import io.obrifen.doc.collab.utils.Transaction;
import io.obrifen.doc.collab.utils.YEvent;

import java.util.HashSet;
import java.util.Set;

/**
 * Event handed to XML observers. A null entry in subs means the child list changed; the other
 * entries are the changed attributes.
 */
public class YXmlEvent extends YEvent {
    private final Set<String> _attributesChanged = new HashSet<>();

    public YXmlEvent(final YXmlFragment target, final Set<String> subs, final Transaction transaction) {
        super(target, transaction);
        for (String sub : subs) {
            if (sub != null) {
                _attributesChanged.add(sub);
            }
        }
    }

    public Set<String> getAttributesChanged() {
        return _attributesChanged;
    }
}
