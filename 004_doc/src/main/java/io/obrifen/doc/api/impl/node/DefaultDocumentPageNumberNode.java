package io.obrifen.doc.api.impl.node;

import io.obrifen.doc.api.DocumentNode;

import java.util.List;

import org.zkoss.zk.ui.UiException;

/**
 * Represents a page number node within a document. This node is used to display the current page
 * number of the document. It extends the base document node class and has no default text content.
 */
public class DefaultDocumentPageNumberNode extends AbstractDocumentNode {
  static final String TYPE = "page-number";

  @Override
  String getType() {
    return TYPE;
  }

  @Override
  public List<DocumentNode> getChildren() {
    // Each call returns a new immutable list holding one empty span. That empty span is the only
    // content this node ever reports.
    return List.of(new DefaultDocumentTextSpanNode(""));
  }

  @Override
  public void beforeChildAdded(DocumentNode child) {
    // The node is a fixed leaf, so adding or removing children always throws.
    throw new UiException("Page number node cannot have children.");
  }

  @Override
  public void beforeChildRemoved(DocumentNode child) {
    throw new UiException("Page number node cannot have children.");
  }
}
