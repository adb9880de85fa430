package io.obrifen.doc.api.impl.operation;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.api.DocumentOperation;
import io.obrifen.doc.api.Path;
import io.obrifen.doc.api.impl.node.AbstractDocumentNode;
import io.obrifen.doc.api.impl.node.DefaultDocumentNodeFactory;
import io.obrifen.doc.api.impl.node.TextNode;

import java.util.Map;

import org.zkoss.json.JSONObject;

/**
 * Splits the node at the path at position (a text offset for a text node, a child index for an
 * element): the content from position on moves to a new next sibling that gets properties (its
 * style and attributes). The reverse merges that sibling back. JSON
 * {@code {"type":"SPLIT_NODE","path":P,"position":n,"properties":{...}}}.
 */
public class SplitNodeOperation extends AbstractDocumentOperation {

    public static final String TYPE = "SPLIT_NODE";

    private final int _position;
    private final Map<?, ?> _properties;
    private AbstractDocumentNode<?, ?, ?> _node;

    public SplitNodeOperation(Path path, int position, Map<?, ?> properties) {
        this(path, position, properties, null);
    }

    /**
     * @param node the node to take the split-off content (the one an earlier merge removed), or
     *        null for a new node
     */
    SplitNodeOperation(Path path, int position, Map<?, ?> properties, AbstractDocumentNode<?, ?, ?> node) {
        super(TYPE, path);
        _position = position;
        _properties = properties;
        _node = node;
    }

    @Override
    protected void applyTo(DocumentModel model) {
        AbstractDocumentNode<?, ?, ?> node = getNode(model, getPath());
        if (_node == null) {
            _node = DefaultDocumentNodeFactory.createEmpty(node.getType());
            applyProperties(_node, _properties);
        }
        split(node, _position, _node);
    }

    @Override
    public DocumentOperation reverse() {
        return new MergeNodeOperation(getPath().getSibling(getPath().getLastIndex() + 1), _position, _properties, _node);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        json.put("position", _position);
        json.put("properties", propertiesToJSON(_properties));
        return json;
    }

    /**
     * Splits node at position without recording an operation and inserts the right part after
     * node.
     *
     * @param node a node with a parent
     * @param position the text offset or child index
     * @param right the detached, empty node taking the content from position on; null for a new
     *        node with node's style and attributes
     * @return the right part
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static AbstractDocumentNode<?, ?, ?> split(AbstractDocumentNode<?, ?, ?> node, int position,
            AbstractDocumentNode<?, ?, ?> right) {
        if (right == null) {
            right = DefaultDocumentNodeFactory.createEmpty(node.getType());
            applyProperties(right, propertiesOf(node));
        }
        if (node instanceof TextNode) {
            TextNode text = (TextNode) node;
            String tail = text.getText().substring(position);
            text.removeText(position, tail.length());
            ((TextNode) right).setText(tail);
        } else {
            AbstractDocumentNode raw = node;
            while (raw.getChildCount() > position) {
                Object child = raw.getChild(position);
                raw.removeChild(child);
                ((AbstractDocumentNode) right).addChild(child);
            }
        }
        AbstractDocumentNode parent = (AbstractDocumentNode) node.getParent();
        parent.addChild(parent.getChildIndex(node) + 1, right);
        return right;
    }
}
