package io.obrifen.doc.api.impl.node;

import io.obrifen.doc.api.impl.node.style.ComponentStyle;

import org.zkoss.zk.ui.Component;

/**
 * An inline node that shows a ZK component inside a paragraph's text. In JSON the component is
 * named by its uuid.
 */
public class ComponentNode extends InlineNode<ComponentStyle> {

	static final String TYPE = "component";

	private final Component _component;
	private final String _uuid;

	public ComponentNode(Component component) {
		this(ComponentStyle.DEFAULT, component);
	}

	public ComponentNode(ComponentStyle style, Component component) {
		super(style);
		_component = component;
		_uuid = null;
	}

	/**
	 * A node read from JSON, naming a component by uuid without holding it.
	 */
	ComponentNode(ComponentStyle style, String uuid) {
		super(style);
		_component = null;
		_uuid = uuid;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	/**
	 * @return the held component, or null for a node read from JSON
	 */
	public Component getComponent() {
		return _component;
	}

	/**
	 * @return the uuid of the held component (or the uuid read from JSON)
	 */
	public String getUuid() {
		return _component != null ? _component.getUuid() : _uuid;
	}

	@Override
	public <R> R accept(DocumentNodeVisitor<R> visitor) {
		return visitor.visit(this);
	}
}
