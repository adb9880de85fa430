/*
 * Defines a block node whose type string is read from its style, with the P type chosen when no
 * style is given. Its child check lets through text spans and page number nodes and throws an
 * exception for anything else before delegating to the superclass check.
 */
package io.obrifen.doc.api.impl.node;

import io.obrifen.doc.api.DocumentNode;
import io.obrifen.doc.api.impl.node.style.DefaultDocumentTextBlockNodeStyle;

import java.util.Collection;

import org.zkoss.zk.ui.UiException;

/**
 * Represents a block of text within a document model. This node can be a paragraph or a heading, as
 * defined by its style.
 */
public class DefaultDocumentTextBlockNode extends AbstractDocumentNode {

  public DefaultDocumentTextBlockNode() {
    // A block built without a style still gets a style with the P type set, so getType has a type
    // to read.
    this(new DefaultDocumentTextBlockNodeStyle.Builder()
        .setType(DefaultDocumentTextBlockNodeStyle.Type.P).build());
  }

  public DefaultDocumentTextBlockNode(DefaultDocumentTextBlockNodeStyle style) {
    super(style);
  }

  public DefaultDocumentTextBlockNode(Collection<DocumentNode> children) {
    this(new DefaultDocumentTextBlockNodeStyle.Builder()
        .setType(DefaultDocumentTextBlockNodeStyle.Type.P).build(), children);
  }

  public DefaultDocumentTextBlockNode(DefaultDocumentTextBlockNodeStyle style,
      Collection<DocumentNode> children) {
    super(style, children);
  }

  @Override
  String getType() {
    // The cast requires the style to be a text block style, and the style's type is turned into
    // this node's type string.
    return ((DefaultDocumentTextBlockNodeStyle) getStyle()).getType().toString();
  }

  @Override
  public void beforeChildAdded(DocumentNode child) {
    if (!(child instanceof DefaultDocumentTextSpanNode)
        && !(child instanceof DefaultDocumentPageNumberNode)) {
      throw new UiException(
          "DefaultDocumentTextBlockNode can only have DefaultDocumentTextSpanNode as children");
    }
    super.beforeChildAdded(child);
  }
}
