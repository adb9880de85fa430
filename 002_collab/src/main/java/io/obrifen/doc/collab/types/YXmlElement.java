package io.obrifen.doc.collab.types;

import io.obrifen.doc.collab.structs.ContentType;
import io.obrifen.doc.collab.structs.Item;
import io.obrifen.doc.collab.utils.Doc;
import io.obrifen.doc.collab.utils.Snapshot;
import io.obrifen.doc.collab.utils.Transaction;
import io.obrifen.doc.collab.utils.UpdateDecoder;
import io.obrifen.doc.collab.utils.UpdateEncoder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * An YXmlElement imitates the behavior of a {@link https://developer.mozilla.org/en-US/docs/Web/API/Element}
 * <p>
 * * An YXmlElement has attributes (key value pairs) * An YXmlElement has childElements that must inherit from YXmlElement
 */
public class YXmlElement<T> extends YXmlFragment<T> {
    private String _nodeName;
    private Map<String, Object> _prelimAttrs;

    public YXmlElement() {
        this(null);
    }

    public YXmlElement(String nodeName) {
        super();
        // A null name becomes "UNDEFINED", so _nodeName is non-null after construction.
        _nodeName = nodeName != null ? nodeName : "UNDEFINED";
        _prelimAttrs = new HashMap<>();
    }

    /**
     * Returns the nodeName
     */
    public String getNodeName() {
        return _nodeName;
    }

    /**
     * Set the name of node
     *
     * @param nodeName
     *            of the node, ie: strong (without any specific character)
     */
    public void setNodeName(String nodeName) {
        this._nodeName = nodeName;
    }

    /**
     * Map of preliminary attributes (before the node is connected to the graph)
     */
    public Map<String, Object> getPrelimAttrs() {
        // Returns the live map, so changes made to it are applied at integration; it is null once
        // integrated.
        return _prelimAttrs;
    }

    /**
     * Return next sibling of the node (in the same parent). Return null if this node has no next sibling.
     */
    public AbstractType getNextSibling() {
        Item n = getItem() != null ? getItem().getNext() : null;
        // The neighbouring item's content is cast to ContentType, so a sibling holding any other
        // content throws ClassCastException.
        return n != null ? ((ContentType) n.getContent()).getType() : null;
    }

    /**
     * Return previous sibling of the node (in the same parent). Return null if this node has no previous sibling.
     */
    public AbstractType getPrevSibling() {
        Item n = getItem() != null ? getItem().getPrev() : null;
        return n != null ? ((ContentType) n.getContent()).getType() : null;
    }

    @Override
    public void integrate(final Doc y, final Item item) {
        super.integrate(y, item);
        // Buffered attributes are applied only after super.integrate, then the buffer is dropped.
        _prelimAttrs.forEach((key, value) -> {
            setAttribute(key, value);
        });
        _prelimAttrs = null;
    }

    /**
     * Create a copy of this Node.
     * Based on the nodename
     */
    @Override
    public YXmlElement copy() {
        // Copies only the node name; attributes and children are not carried over.
        return new YXmlElement<>(_nodeName);
    }

    /**
     * Create a subtree of this node and copy all the content into a new node.
     */
    @Override
    public YXmlElement clone() {
        final YXmlElement el = new YXmlElement<>(_nodeName);
        final Map<String, Object> attrs = getAttributes(null);
        attrs.forEach((key, value) -> {
            // Only String attribute values are copied; values of any other type are dropped from
            // the clone.
            if (value instanceof String) {
                el.setAttribute(key, (String) value);
            }
        });
        // Child shared types are cloned deeply. The clone has no Doc, so the children go to its
        // preliminary content.
        el.insert(0, Arrays.asList(this.toList().stream().map((item) -> item instanceof AbstractType ?
                ((AbstractType) item).clone() : item).toArray()));
        return el;
    }

    /**
     * Returns the XML serialization of this element and all its descendants,
     * with the attributes sorted by name
     */
    @Override
    public String toString() {
        final Map<String, Object> attrs = getAttributes(null);
        final StringBuilder stringBuilder = new StringBuilder();
        // Keys are sorted so the output is stable. Each pair ends with a space that is trimmed
        // below; for example {b:"2", a:"1"} becomes a="1" b="2".
        attrs.keySet().stream().sorted()
                .forEach(key -> stringBuilder.append(key).append("=\"").append(attrs.get(key)).append("\" "));
        // Lowercased only in the output; the stored name keeps its case.
        final String nodeName = _nodeName.toLowerCase();
        final String attrsString = stringBuilder.length() > 0 ? (" " + stringBuilder.toString().trim()) : "";
        return "<" + nodeName + attrsString + ">" + super.toString() + "</" + nodeName + ">";
    }

    /**
     * Removes an attribute from this YXmlElement.
     */
    public void removeAttribute(String attributeName) {
        if (_doc != null) {
            Transaction.transact(_doc, (transaction) -> {
                typeMapDelete(transaction, this, attributeName);
                return null;
            });
        } else {
            _prelimAttrs.remove(attributeName);
        }
    }

    /**
     * Sets or updates an attribute.
     */
    public <T> void setAttribute(String attributeName, T attributeValue) {
        if (_doc != null) {
            Transaction.transact(_doc, (transaction) -> {
                typeMapSet(transaction, this, attributeName, attributeValue);
                return null;
            });
        } else {
            _prelimAttrs.put(attributeName, attributeValue);
        }
    }

    /**
     * Returns a specific attribute value.
     */
    public Object getAttribute(String attributeName) {
        return typeMapGet(this, attributeName);
    }

    /**
     * Returns true if an attribute exists
     */
    public boolean hasAttribute(String attributeName) {
        return typeMapHas(this, attributeName);
    }

    /**
     * Returns the map of the attributes of this YXmlElement.
     */
    public Map<String, Object> getAttributes() {
        return getAttributes(null);
    }

    /**
     * Returns the map of the attributes of this YXmlElement.
     */
    public Map<String, Object> getAttributes(Snapshot snapshot) {
        // A snapshot gives the attributes as of that snapshot; null gives the current ones.
        return snapshot != null ?
                typeMapGetAllSnapshot(this, snapshot) :
                typeMapGetAll(this);
    }

    @Override
    public void write(final UpdateEncoder encoder) {
        // Type ref 3 is followed by the node name, which readYXmlElement reads back in the same
        // order.
        encoder.writeTypeRef(3);
        encoder.writeKey(_nodeName);
    }

    public static YXmlElement readYXmlElement(final UpdateDecoder decoder) {
        return new YXmlElement(decoder.readKey());
    }
}
