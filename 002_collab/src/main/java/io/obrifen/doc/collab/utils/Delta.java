/*
 * Base type for change steps that are inserts, deletes or retains, told apart only by runtime
 * subclass, with optional formatting attributes common to all three.
 */
package io.obrifen.doc.collab.utils;

import java.util.HashMap;
import java.util.Map;

public class Delta {
    private Map<String, Object> _attributes = null;
    public boolean isInsert() {
        return this instanceof DeltaInsert;
    }

    public boolean isDelete() {
        return this instanceof DeltaDelete;
    }

    public boolean isRetain() {
        return this instanceof DeltaRetain;
    }

    public Map<String, Object> getAttributes() {
        return _attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this._attributes = attributes;
    }

    /**
     * Adds one of the keys insert, delete or retain according to the subclass, plus attributes
     * only when they are non-null and non-empty; a plain Delta yields only attributes or an empty
     * map.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();
        if (_attributes != null && !_attributes.isEmpty()) {
            result.put("attributes", _attributes);
        }
        if (isInsert()) {
            result.put("insert", ((DeltaInsert) this).getInsert());
        } else if (isDelete()) {
            result.put("delete", ((DeltaDelete) this).getDelete());
        } else if (isRetain()) {
            result.put("retain", ((DeltaRetain) this).getRetain());
        }
        return result;
    }
}
