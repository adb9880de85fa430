/*
 * Bundles what is reported about a StackItem change: the item, the origin object, a type string,
 * and a map from each changed parent type to its list of YEvents. All fields are set once in the
 * constructor and only read afterwards.
 */
package io.obrifen.doc.collab.utils;

import io.obrifen.doc.collab.types.AbstractType;

import java.util.List;
import java.util.Map;

public class StackItemEvent {

    /**
     * These are the intended values for the type string, but the constructor accepts any string
     * without checking it.
     */
    public final static String STACK_ITEM_ADDED = "stack-item-added";
    public final static String STACK_ITEM_POPPED = "stack-item-popped";
    public final static String STACK_CLEARED = "stack-cleared";
    public final static String STACK_ITEM_UPDATED = "stack-item-updated";

    private StackItem _stackItem;
    private Object _origin;
    private String _type;
    private Map<AbstractType, List<YEvent>> _changedParentTypes;

    public StackItemEvent(StackItem stackItem, Object origin, String type, Map<AbstractType, List<YEvent>> changedParentTypes) {
        this._stackItem = stackItem;
        this._origin = origin;
        this._type = type;
        this._changedParentTypes = changedParentTypes;
    }

    public StackItem getStackItem() {
        return _stackItem;
    }

    public Object getOrigin() {
        return _origin;
    }

    public String getType() {
        return _type;
    }

    public Map<AbstractType, List<YEvent>> getChangedParentTypes() {
        return _changedParentTypes;
    }
}
