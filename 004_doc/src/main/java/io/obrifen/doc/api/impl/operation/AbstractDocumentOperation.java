package io.obrifen.doc.api.impl.operation;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.api.DocumentOperation;
import io.obrifen.doc.api.Path;
import io.obrifen.doc.api.impl.model.DefaultDocumentModel;
import io.obrifen.doc.api.impl.node.AbstractDocumentNode;
import io.obrifen.doc.api.impl.node.DefaultDocumentNodeFactory;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zkoss.json.JSONArray;
import org.zkoss.json.JSONObject;

/**
 * The base of the operations: a type and the path of the node it changes.
 */
public abstract class AbstractDocumentOperation implements DocumentOperation {

    private final String _type;
    private final Path _path;

    protected AbstractDocumentOperation(String type, Path path) {
        _type = type;
        _path = path;
    }

    @Override
    public String getType() {
        return _type;
    }

    @Override
    public Path getPath() {
        return _path;
    }

    /**
     * Applies this operation through the model that holds the tree (see
     * {@link DefaultDocumentModel#apply}), so it is recorded in the current batch and reported to
     * the listeners; while that model applies it, changes the tree.
     */
    @Override
    public final void apply(DocumentModel model) {
        DefaultDocumentModel target = model.getRoot().getModel();
        if (target != null && !target.isApplyingOperation()) {
            target.apply(this);
        } else {
            applyTo(model);
        }
    }

    /**
     * Changes the tree of the model.
     */
    protected abstract void applyTo(DocumentModel model);

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("type", _type);
        json.put("path", toJSON(_path));
        return json;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

    /**
     * The style and client-visible attributes of a node, as {@code {"style": S, "attrs": {...}}}
     * (the properties of split, merge and set operations).
     *
     * @param node a node
     * @return a new map holding the node's style object and a copy of its attributes
     */
    public static Map<String, Object> propertiesOf(AbstractDocumentNode<?, ?, ?> node) {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put(SetNodeOperation.STYLE, node.getStyle());
        properties.put(SetNodeOperation.ATTRS, new LinkedHashMap<>(node.getAttributes()));
        return properties;
    }

    static AbstractDocumentNode<?, ?, ?> getNode(DocumentModel model, Path path) {
        AbstractDocumentNode<?, ?, ?> node = (AbstractDocumentNode<?, ?, ?>) model.getNode(path);
        if (node == null) {
            throw new IllegalStateException("No node at " + path);
        }
        return node;
    }

    /**
     * Gives node the style and attributes of properties (a style object or style JSON; attrs with
     * null values are removed). Keys absent from properties leave the node's value unchanged.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void applyProperties(AbstractDocumentNode<?, ?, ?> node, Map<?, ?> properties) {
        if (properties == null) {
            return;
        }
        if (properties.containsKey(SetNodeOperation.STYLE)) {
            ((AbstractDocumentNode) node).setStyle(
                    DefaultDocumentNodeFactory.styleFromJSON(node.getType(), properties.get(SetNodeOperation.STYLE)));
        }
        Object attrs = properties.get(SetNodeOperation.ATTRS);
        if (attrs instanceof Map) {
            ((Map<?, ?>) attrs).forEach(node::addAttribute);
        }
    }

    static JSONArray toJSON(Path path) {
        JSONArray json = new JSONArray();
        for (int index : path.getIndexes()) {
            json.add(index);
        }
        return json;
    }

    static JSONObject propertiesToJSON(Map<?, ?> properties) {
        JSONObject json = new JSONObject();
        if (properties != null) {
            properties.forEach((key, value) -> json.put(key, SetNodeOperation.STYLE.equals(key)
                    ? DefaultDocumentNodeFactory.styleToJSON(value) : DefaultDocumentNodeFactory.toJSONValue(value)));
        }
        return json;
    }

    static Path toPath(Object json) {
        Collection<?> list = (Collection<?>) json;
        int[] indexes = new int[list.size()];
        int i = 0;
        for (Object index : list) {
            indexes[i++] = ((Number) index).intValue();
        }
        return Path.of(indexes);
    }
}
