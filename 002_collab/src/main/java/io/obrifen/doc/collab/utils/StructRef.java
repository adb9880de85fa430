/*
 * Pairs an int index with a list of AbstractStruct references, and both can be replaced through
 * setters.
 */
package io.obrifen.doc.collab.utils;

import io.obrifen.doc.collab.structs.AbstractStruct;

import java.util.List;

public class StructRef {

    /**
     * Nothing here ties this value to the size of _refs.
     */
    private int _i;
    private List<AbstractStruct> _refs;

    public StructRef(int i, List<AbstractStruct> refs) {
        this._i = i;
        this._refs = refs;
    }

    public int getI() {
        return _i;
    }

    public void setI(int i) {
        this._i = i;
    }

    public List<AbstractStruct> getRefs() {
        return _refs;
    }

    public void setRefs(List<AbstractStruct> refs) {
        this._refs = refs;
    }
}
