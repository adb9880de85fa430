/*
 * Base for DOCX wrappers that lets callers attach arbitrary key-value data to an element. The map
 * is created on the first write, so any read before that returns null.
 */
package io.obrifen.doc.io.schema.docx;

import java.util.HashMap;
import java.util.Map;

/**
 * An abstract wrapper of docx element.
 *
 */
public abstract class AbstractVisitable implements IDOCXVisitable<Object>, IXWPFElement {
    private Map<Object, Object> _tempData;

    @Override
    public Object getTempData(Object key) {
        return _tempData != null && _tempData.containsKey(key) ? _tempData.get(key) : null;
    }

    @Override
    public void addTempData(Object key, Object value) {
        if (_tempData == null)
            _tempData = new HashMap<>(2);
        _tempData.put(key, value);
    }
}
