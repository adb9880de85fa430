package io.obrifen.doc.api.impl.node;

import io.obrifen.doc.api.DocumentNode;
import io.obrifen.doc.api.Path;
import io.obrifen.doc.api.impl.model.DefaultDocumentModel;
import io.obrifen.doc.api.impl.operation.AbstractDocumentOperation;
import io.obrifen.doc.api.impl.operation.InsertNodeOperation;
import io.obrifen.doc.api.impl.operation.RemoveNodeOperation;
import io.obrifen.doc.api.impl.operation.SetNodeOperation;
import io.obrifen.doc.api.impl.operation.SplitNodeOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The base of the document nodes: parent, children, style, client-visible attributes and
 * server-only attributes.
 * <p>
 * The mutators ({@link #addChild}, {@link #removeChild}, {@link #setStyle}, {@link #addAttribute},
 * {@link #removeAttribute}, {@link #split} and the text mutators of {@link TextNode}) change a
 * detached node directly. On a node in the tree of a {@link DefaultDocumentModel} they build
 * the matching operation and hand it to {@link DefaultDocumentModel#apply}, so the change is
 * reported to the listeners, recorded in the current batch and can be undone. While the model
 * applies an operation, the same methods change the node directly.
 * <p>
 * Server-only attributes are never sent to the client nor recorded by operations.
 *
 * @param <P> the parent type
 * @param <C> the child type
 * @param <S> the style type
 */
public abstract class AbstractDocumentNode<P, C, S> implements DocumentNode<P, C, S> {

	private AbstractDocumentNode<?, ?, ?> _parent;
	private final List<C> _children = new ArrayList<>();
	private S _style;
	private final Map<Object, Object> _attributes = new LinkedHashMap<>();
	private final Map<Object, Object> _serverOnlyAttributes = new HashMap<>();

	/**
	 * @param style the node's style
	 */
	protected AbstractDocumentNode(S style) {
		_style = style;
	}

	/**
	 * @param style the node's style
	 * @param children the first children, in order; may be null
	 */
	protected AbstractDocumentNode(S style, List<? extends C> children) {
		this(style);
		if (children != null) {
			for (C child : children) {
				insertChild(_children.size(), child);
			}
		}
	}

	@Override
	public abstract String getType();

	/**
	 * Calls the visitor's {@code visit} for this node's type.
	 *
	 * @param visitor the visitor
	 * @param <R> the visitor's result type
	 * @return the visitor's result
	 */
	public abstract <R> R accept(DocumentNodeVisitor<R> visitor);

	@SuppressWarnings("unchecked")
	@Override
	public P getParent() {
		return (P) _parent;
	}

	/**
	 * @return the model whose tree holds this node, or null if the node is detached
	 */
	public DefaultDocumentModel getModel() {
		return _parent == null ? null : _parent.getModel();
	}

	/**
	 * @return a read-only view of the children, in order
	 */
	@Override
	public List<C> getChildren() {
		return Collections.unmodifiableList(_children);
	}

	/**
	 * @param index the child index
	 * @return the child at index
	 */
	public C getChild(int index) {
		return getChildren().get(index);
	}

	public int getChildCount() {
		return getChildren().size();
	}

	/**
	 * @param child a node
	 * @return the index of child among the children (by identity), or -1
	 */
	public int getChildIndex(DocumentNode<?, ?, ?> child) {
		for (int i = 0; i < _children.size(); i++) {
			if (_children.get(i) == child) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Adds child after the last child.
	 */
	public void addChild(C child) {
		addChild(getChildCount(), child);
	}

	/**
	 * Adds child at index. The child must be detached.
	 *
	 * @param index the index of the child once added, from 0 to the child count
	 * @param child the node to add
	 */
	public void addChild(int index, C child) {
		Path path = getRecordingPath();
		if (path != null) {
			getModel().apply(new InsertNodeOperation(path.getChild(index), (DocumentNode<?, ?, ?>) child));
		} else {
			insertChild(index, child);
		}
	}

	/**
	 * Removes child from the children.
	 *
	 * @param child a child of this node
	 */
	public void removeChild(C child) {
		int index = getChildIndex((DocumentNode<?, ?, ?>) child);
		if (index < 0) {
			throw new IllegalArgumentException("Not a child of this node: " + child);
		}
		Path path = getRecordingPath();
		if (path != null) {
			getModel().apply(new RemoveNodeOperation(path.getChild(index), (DocumentNode<?, ?, ?>) child));
		} else {
			((AbstractDocumentNode<?, ?, ?>) child)._parent = null;
			_children.remove(index);
		}
	}

	@Override
	public S getStyle() {
		return _style;
	}

	/**
	 * Replaces the style; setting an equal style changes nothing.
	 *
	 * @param style the new style
	 */
	public void setStyle(S style) {
		if (Objects.equals(style, _style)) {
			return;
		}
		Path path = getRecordingPath();
		if (path != null) {
			getModel().apply(new SetNodeOperation(path, Collections.singletonMap(SetNodeOperation.STYLE, _style),
					Collections.singletonMap(SetNodeOperation.STYLE, style)));
		} else {
			_style = style;
		}
	}

	/**
	 * Sets a client-visible attribute: it is part of the node's JSON ({@code attrs}) and of the
	 * operations. A null value removes the attribute.
	 *
	 * @param key the attribute name
	 * @param value the value; must be JSON-compatible (string, number, boolean, map, list)
	 */
	public void addAttribute(Object key, Object value) {
		Object old = _attributes.get(key);
		if (Objects.equals(old, value)) {
			return;
		}
		Path path = getRecordingPath();
		if (path != null) {
			getModel().apply(new SetNodeOperation(path,
					Collections.singletonMap(SetNodeOperation.ATTRS, Collections.singletonMap(key, old)),
					Collections.singletonMap(SetNodeOperation.ATTRS, Collections.singletonMap(key, value))));
		} else if (value == null) {
			_attributes.remove(key);
		} else {
			_attributes.put(key, value);
		}
	}

	/**
	 * Removes a client-visible attribute.
	 *
	 * @param key the attribute name
	 */
	public void removeAttribute(Object key) {
		addAttribute(key, null);
	}

	/**
	 * @param key the attribute name
	 * @return the client-visible attribute's value, or null
	 */
	public Object getAttribute(Object key) {
		return _attributes.get(key);
	}

	/**
	 * @return a read-only view of the client-visible attributes
	 */
	public Map<Object, Object> getAttributes() {
		return Collections.unmodifiableMap(_attributes);
	}

	/**
	 * Sets an attribute kept on the server only: never in JSON, never in operations, kept by
	 * {@link DefaultDocumentNodeFactory#clone}.
	 */
	public void addServerOnlyAttribute(Object key, Object value) {
		_serverOnlyAttributes.put(key, value);
	}

	/**
	 * @return the server-only attribute's value, or null
	 */
	@SuppressWarnings("unchecked")
	public <T> T getServerOnlyAttribute(Object key) {
		return (T) _serverOnlyAttributes.get(key);
	}

	/**
	 * @return the server-only attributes (the live map)
	 */
	public Map<Object, Object> getServerOnlyAttributes() {
		return _serverOnlyAttributes;
	}

	/**
	 * Splits this node at position: the content from position on moves to a new next sibling
	 * with the same style and attributes. For a text node position is a character offset, for
	 * an element a child index. The node must have a parent.
	 *
	 * @param position where to split
	 * @return the new next sibling
	 */
	public AbstractDocumentNode<?, ?, ?> split(int position) {
		AbstractDocumentNode<?, ?, ?> parent = _parent;
		int index = parent.getChildIndex(this);
		Path path = getRecordingPath();
		if (path != null) {
			getModel().apply(new SplitNodeOperation(path, position, AbstractDocumentOperation.propertiesOf(this)));
		} else {
			SplitNodeOperation.split(this, position, null);
		}
		return (AbstractDocumentNode<?, ?, ?>) parent.getChild(index + 1);
	}

	/**
	 * @return the path to record an operation at, or null when the node must change directly
	 *         (detached, not reachable by path, or the model is applying an operation)
	 */
	protected Path getRecordingPath() {
		DefaultDocumentModel model = getModel();
		if (model == null || model.isApplyingOperation()) {
			return null;
		}
		return model.getPath(this);
	}

	void setParent(AbstractDocumentNode<?, ?, ?> parent) {
		_parent = parent;
	}

	private void insertChild(int index, C child) {
		AbstractDocumentNode<?, ?, ?> node = (AbstractDocumentNode<?, ?, ?>) child;
		if (node._parent != null) {
			throw new IllegalArgumentException("The node already has a parent: " + child);
		}
		_children.add(index, child);
		node._parent = this;
	}

	/**
	 * Replaces the style and the client-visible attributes directly (no operation); used to
	 * give a new node the properties of another.
	 */
	void copyPropertiesFrom(AbstractDocumentNode<?, ?, ?> other, boolean serverOnly) {
		@SuppressWarnings("unchecked")
		S style = (S) other._style;
		_style = style;
		_attributes.putAll(other._attributes);
		if (serverOnly) {
			_serverOnlyAttributes.putAll(other._serverOnlyAttributes);
		}
	}
}
