package io.obrifen.doc.api.impl.node;

import io.obrifen.doc.api.DocumentNode;

import java.util.List;

import org.zkoss.zk.ui.UiException;

/**
 * Represents a horizontal rule node in a document. A horizontal rule is used to visually separate
 * sections of content. This node extends the base document node class and has no default text
 * content.
 */
public class DefaultDocumentHorizontalRuleNode extends AbstractDocumentNode {
  static final String TYPE = "hr";

  @Override
  String getType() {
    return TYPE;
  }

  /**
   * Each call returns a new immutable one-element list holding an empty text span, so callers see
   * a single empty leaf. Adding to or removing from that list throws.
   */
  @Override
  public List<DocumentNode> getChildren() {
    return List.of(new DefaultDocumentTextSpanNode(""));
  }

  /**
   * The node is a fixed leaf, so any structural change is rejected.
   */
  @Override
  public void beforeChildAdded(DocumentNode child) {
    throw new UiException("Horizontal rule node cannot have children.");
  }

  @Override
  public void beforeChildRemoved(DocumentNode child) {
    throw new UiException("Horizontal rule node cannot have children.");
  }
}
