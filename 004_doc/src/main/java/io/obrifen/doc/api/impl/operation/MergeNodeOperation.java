package io.obrifen.doc.api.impl.operation;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.api.DocumentOperation;
import io.obrifen.doc.api.Path;
import io.obrifen.doc.api.impl.node.AbstractDocumentNode;
import io.obrifen.doc.api.impl.node.TextNode;

import java.util.Map;

import org.zkoss.json.JSONObject;

/**
 * Merges the node at the path into its previous sibling: its text, or its children, are
 * appended there and the node is removed. position is the previous sibling's text length or
 * child count before the merge; properties are the merged node's style and attributes. The
 * reverse splits the previous sibling at position, giving the content back to the same node.
 * JSON {@code {"type":"MERGE_NODE","path":P,"position":n,"properties":{...}}}.
 */
public class MergeNodeOperation extends AbstractDocumentOperation {

    public static final String TYPE = "MERGE_NODE";

    private final int _position;
    private final Map<?, ?> _properties;
    private AbstractDocumentNode<?, ?, ?> _node;

    public MergeNodeOperation(Path path, int position, Map<?, ?> properties) {
        this(path, position, properties, null);
    }

    MergeNodeOperation(Path path, int position, Map<?, ?> properties, AbstractDocumentNode<?, ?, ?> node) {
        super(TYPE, path);
        _position = position;
        _properties = properties;
        _node = node;
    }

    @Override
    protected void applyTo(DocumentModel model) {
        _node = getNode(model, getPath());
        merge(_node);
    }

    @Override
    public DocumentOperation reverse() {
        return new SplitNodeOperation(getPath().getSibling(getPath().getLastIndex() - 1), _position, _properties, _node);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        json.put("position", _position);
        json.put("properties", propertiesToJSON(_properties));
        return json;
    }

    /**
     * Merges node into its previous sibling without recording an operation; node is removed
     * (keeping its own style and attributes).
     *
     * @param node a node with a previous sibling of the same kind
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void merge(AbstractDocumentNode<?, ?, ?> node) {
        AbstractDocumentNode previous = previousSibling(node);
        if (node instanceof TextNode) {
            TextNode text = (TextNode) previous;
            text.insertText(text.getText().length(), ((TextNode) node).getText());
        } else {
            AbstractDocumentNode raw = node;
            while (raw.getChildCount() > 0) {
                Object child = raw.getChild(0);
                raw.removeChild(child);
                previous.addChild(child);
            }
        }
        ((AbstractDocumentNode) node.getParent()).removeChild(node);
    }

    private static AbstractDocumentNode<?, ?, ?> previousSibling(AbstractDocumentNode<?, ?, ?> node) {
        AbstractDocumentNode<?, ?, ?> parent = (AbstractDocumentNode<?, ?, ?>) node.getParent();
        int index = parent.getChildIndex(node);
        if (index < 1) {
            throw new IllegalStateException("No previous sibling to merge into: " + node);
        }
        return (AbstractDocumentNode<?, ?, ?>) parent.getChild(index - 1);
    }
}
