package io.obrifen.doc.api.impl.operation;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.api.DocumentOperation;
import io.obrifen.doc.api.Path;
import io.obrifen.doc.api.impl.node.AbstractDocumentNode;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zkoss.json.JSONObject;

/**
 * Sets the style and/or client-visible attributes of the node at the path. Properties are
 * {@code {"style": S, "attrs": {key: value}}}: a given style replaces the whole style (missing
 * JSON properties take the default), a null attribute value removes the attribute. Applying
 * records the node's values before the change, which the reverse restores. JSON
 * {@code {"type":"SET_NODE","path":P,"properties":{...},"newProperties":{...}}}.
 */
public class SetNodeOperation extends AbstractDocumentOperation {

    public static final String TYPE = "SET_NODE";
    /** The properties key of the style. */
    public static final String STYLE = "style";
    /** The properties key of the client-visible attributes. */
    public static final String ATTRS = "attrs";

    private Map<?, ?> _properties;
    private final Map<?, ?> _newProperties;

    /**
     * @param path the path of the node
     * @param properties the old values
     * @param newProperties the new values
     */
    public SetNodeOperation(Path path, Map<?, ?> properties, Map<?, ?> newProperties) {
        super(TYPE, path);
        _properties = properties;
        _newProperties = newProperties;
    }

    @Override
    protected void applyTo(DocumentModel model) {
        AbstractDocumentNode<?, ?, ?> node = getNode(model, getPath());
        Map<Object, Object> old = new LinkedHashMap<>();
        if (_newProperties.containsKey(STYLE)) {
            old.put(STYLE, node.getStyle());
        }
        Object attrs = _newProperties.get(ATTRS);
        if (attrs instanceof Map) {
            Map<Object, Object> oldAttrs = new LinkedHashMap<>();
            ((Map<?, ?>) attrs).keySet().forEach(key -> oldAttrs.put(key, node.getAttribute(key)));
            old.put(ATTRS, oldAttrs);
        }
        _properties = old;
        applyProperties(node, _newProperties);
    }

    @Override
    public DocumentOperation reverse() {
        return new SetNodeOperation(getPath(), _newProperties, _properties);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        json.put("properties", propertiesToJSON(_properties));
        json.put("newProperties", propertiesToJSON(_newProperties));
        return json;
    }
}
