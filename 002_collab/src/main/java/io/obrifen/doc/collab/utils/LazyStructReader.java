package io.obrifen.doc.collab.utils;

import io.obrifen.doc.collab.structs.AbstractStruct;
import io.obrifen.doc.collab.structs.Skip;

import java.util.Iterator;

/**
 * Reads the structs of an update one at a time. The first struct is read at construction, so
 * getCurr is valid at once; it is null when the update holds no (more) structs.
 */
public class LazyStructReader {
    private final Iterator<AbstractStruct> _gen;
    private final boolean _filterSkips;
    private AbstractStruct _curr = null;

    public LazyStructReader(UpdateDecoder decoder, boolean filterSkips) {
        _gen = Updates.lazyStructReaderGenerator(decoder).iterator();
        _filterSkips = filterSkips;
        next();
    }

    public AbstractStruct getCurr() {
        return _curr;
    }

    /**
     * Moves to the next struct (past Skips when filtering) and returns it, or null at the end.
     */
    public AbstractStruct next() {
        do {
            _curr = _gen.hasNext() ? _gen.next() : null;
        } while (_filterSkips && _curr instanceof Skip);
        return _curr;
    }
}
