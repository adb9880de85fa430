package io.obrifen.doc.api.impl.node;

import io.obrifen.doc.api.DocumentNodeStyle;
import io.obrifen.doc.api.impl.model.DefaultDocumentModel;

import java.util.List;

/**
 * The root of a document; its children are the sections. It has no style.
 */
public class RootNode extends AbstractDocumentNode<Void, SectionNode, DocumentNodeStyle> {

	static final String TYPE = "root";

	private DefaultDocumentModel _model;

	public RootNode() {
		super(null);
	}

	public RootNode(List<SectionNode> sections) {
		super(null, sections);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public DefaultDocumentModel getModel() {
		return _model;
	}

	/**
	 * Called by the model whose root this node becomes (null when it stops being its root).
	 */
	public void setModel(DefaultDocumentModel model) {
		_model = model;
	}

	@Override
	public <R> R accept(DocumentNodeVisitor<R> visitor) {
		return visitor.visit(this);
	}
}
