package io.obrifen.doc.api.impl.node;

import io.obrifen.doc.api.DocumentNode;
import io.obrifen.doc.api.impl.node.style.DefaultDocumentTableNodeStyle;

import java.util.Collection;

import org.zkoss.zk.ui.UiException;

/**
 * Represents the default table node within a document model. This class is responsible for
 * representing a table, which is a collection of rows and cells.
 */
public class DefaultDocumentTableNode extends AbstractDocumentNode {
  static final String TYPE = "table";

  /**
   * This constructor uses a style built from default builder settings.
   */
  public DefaultDocumentTableNode() {
    this(new DefaultDocumentTableNodeStyle.Builder().build());
  }

  public DefaultDocumentTableNode(DefaultDocumentTableNodeStyle style) {
    super(style);
  }

  public DefaultDocumentTableNode(Collection<DocumentNode> children) {
    this(new DefaultDocumentTableNodeStyle.Builder().build(), children);
  }

  public DefaultDocumentTableNode(DefaultDocumentTableNodeStyle style,
      Collection<DocumentNode> children) {
    super(style, children);
  }

  @Override
  String getType() {
    return TYPE;
  }

  @Override
  public void beforeChildAdded(DocumentNode child) {
    // Only rows are accepted. The check runs before the base hook, so the base hook never sees
    // another type.
    if (!(child instanceof DefaultDocumentTableRowNode)) {
      throw new UiException(
          "DefaultDocumentTableNode only accepts DefaultDocumentTableRowNode as its children");
    }
    super.beforeChildAdded(child);
  }
}
