package io.obrifen.doc.api.impl.node;

import io.obrifen.doc.api.DocumentNode;
import io.obrifen.doc.api.impl.model.DefaultDocumentModel;

import java.util.Collection;

import org.zkoss.zk.ui.UiException;

/**
 * Represents the root node of a document structure. This node is the top-level container of the
 * document and keeps a reference to the document model it belongs to.
 */
public class DefaultDocumentRootNode extends AbstractDocumentNode {
  static final String TYPE = "root";
  /**
   * This stays null until setModel is called.
   */
  private DefaultDocumentModel _model;

  public DefaultDocumentRootNode() {
    super();
  }

  public DefaultDocumentRootNode(Collection<DocumentNode> children) {
    super(children);
  }

  @Override
  public DefaultDocumentModel getModel() {
    return _model;
  }

  public void setModel(DefaultDocumentModel model) {
    _model = model;
  }

  /**
   * The root must stay the top of the tree, so every call throws, even one passing null.
   */
  @Override
  public void setParent(AbstractDocumentNode parent) {
    throw new UiException("DefaultDocumentRootNode cannot have a parent");
  }

  @Override
  String getType() {
    return TYPE;
  }
}
