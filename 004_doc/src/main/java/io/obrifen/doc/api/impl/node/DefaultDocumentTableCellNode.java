package io.obrifen.doc.api.impl.node;

import io.obrifen.doc.api.DocumentNode;
import io.obrifen.doc.api.impl.node.style.DefaultDocumentTableCellNodeStyle;

import java.util.Collection;

/**
 * Represents a table cell within a {@link DefaultDocumentTableRowNode}. A table cell can contain
 * other {@link DefaultDocumentTextBlockNode}s and extends the base document node class.
 */
public class DefaultDocumentTableCellNode extends AbstractDocumentNode {
  static final String TYPE = "td";

  /**
   * Constructors without a style fall back to one built from default builder settings.
   */
  public DefaultDocumentTableCellNode() {
    this(new DefaultDocumentTableCellNodeStyle.Builder().build());
  }

  public DefaultDocumentTableCellNode(DefaultDocumentTableCellNodeStyle style) {
    super(style);
  }

  /**
   * Children are checked only by the base class hooks, because this class adds no type restriction
   * of its own.
   */
  public DefaultDocumentTableCellNode(Collection<DocumentNode> children) {
    this(new DefaultDocumentTableCellNodeStyle.Builder().build(), children);
  }

  public DefaultDocumentTableCellNode(DefaultDocumentTableCellNodeStyle style,
      Collection<DocumentNode> children) {
    super(style, children);
  }

  @Override
  String getType() {
    return TYPE;
  }
}
