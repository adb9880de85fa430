/*
 * Defines the table row node, whose child check throws an exception for any child that is not a
 * table cell before delegating to the superclass check. Each constructor without a style builds a
 * default row style; the one taking children passes it straight to the superclass.
 */
package io.obrifen.doc.api.impl.node;

import io.obrifen.doc.api.DocumentNode;
import io.obrifen.doc.api.impl.node.style.DefaultDocumentTableRowNodeStyle;

import java.util.Collection;

import org.zkoss.zk.ui.UiException;

/**
 * Represents a table row within a {@link DefaultDocumentTableNode}. A table row can contain
 * {@link DefaultDocumentTableCellNode}s and extends the base document node class.
 */
public class DefaultDocumentTableRowNode extends AbstractDocumentNode {
  static final String TYPE = "tr";

  public DefaultDocumentTableRowNode() {
    this(new DefaultDocumentTableRowNodeStyle.Builder().build());
  }

  public DefaultDocumentTableRowNode(DefaultDocumentTableRowNodeStyle style) {
    super(style);
  }

  public DefaultDocumentTableRowNode(Collection<DocumentNode> children) {
    super(new DefaultDocumentTableRowNodeStyle.Builder().build(), children);
  }

  public DefaultDocumentTableRowNode(DefaultDocumentTableRowNodeStyle style,
      Collection<DocumentNode> children) {
    super(style, children);
  }

  @Override
  String getType() {
    return TYPE;
  }

  @Override
  public void beforeChildAdded(DocumentNode child) {
    // The type check comes first, so a child of the wrong kind throws here and the superclass hook
    // never runs.
    if (!(child instanceof DefaultDocumentTableCellNode)) {
      throw new UiException(
          "DefaultDocumentTableRowNode only accepts DefaultDocumentTableCellNode as its children");
    }
    super.beforeChildAdded(child);
  }
}
