/*
 * Replaces one style of a node with another. The old property map is turned into a style and
 * removed, then the new map is turned into a style and added. Both conversions go through the
 * style factory with the node's concrete class, so the same map can yield different styles for
 * different node types. Reverse swaps the two maps.
 */
package io.obrifen.doc.api.impl.operation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.api.DocumentNodeStyle;
import io.obrifen.doc.api.impl.node.AbstractDocumentNode;
import io.obrifen.doc.api.impl.node.style.DefaultDocumentNodeStyleFactory;

import java.util.Map;

public class DefaultDocumentSetNodeOperation extends AbstractDocumentOperation {

    static final String TYPE = "SET_NODE";

    private final Map<Object, Object> _properties;
    private final Map<Object, Object> _newProperties;

    @JsonCreator
    public DefaultDocumentSetNodeOperation(@JsonProperty("path") int[] path,
                                           @JsonProperty("properties") Map<Object, Object> properties,
                                           @JsonProperty("newProperties") Map<Object, Object> newProperties) {
        super(TYPE, path);
        _properties = properties;
        _newProperties = newProperties;
    }

    public Map<Object, Object> getProperties() {
        return _properties;
    }

    public Map<Object, Object> getNewProperties() {
        return _newProperties;
    }

    @Override
    public void apply(DocumentModel model) {
        final AbstractDocumentNode node = (AbstractDocumentNode) model.getNode(getPath());
        // A null style from the factory skips removal, so an operation with no usable old
        // properties only adds the new style.
        final DocumentNodeStyle style = DefaultDocumentNodeStyleFactory.create(_properties, node.getClass());
        if (style != null) {
            node.removeStyle(style);
        }
        // Likewise, a null new style leaves the node with the old style removed and nothing added.
        final DocumentNodeStyle newStyle = DefaultDocumentNodeStyleFactory.create(_newProperties, node.getClass());
        if (newStyle != null) {
            node.addStyle(newStyle);
        }
    }

    @Override
    public AbstractDocumentOperation reverse() {
        // Applying the reverse removes the style built from the new map and restores the one built
        // from the old map.
        return new DefaultDocumentSetNodeOperation(getPath(), _newProperties, _properties);
    }
}
