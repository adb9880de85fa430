package io.obrifen.doc.api.impl.node;

import io.obrifen.doc.api.DocumentNode;

import java.util.Collection;

/**
 * Represents a footer at the bottom of a page in a document.
 *
 * <p>
 * A {@code DefaultDocumentPageFooterNode} is used to define content that appears at the bottom of
 * each page, such as page numbers or other information that is repeated on every page.
 * </p>
 */
public class DefaultDocumentPageFooterNode extends AbstractDocumentPageMarginNode {
  static final String TYPE = "footer";

  /**
   * This creates an empty footer. An edit inside any footer is replayed on every other footer in
   * the same model.
   */
  public DefaultDocumentPageFooterNode() {
    super();
  }

  public DefaultDocumentPageFooterNode(Collection<DocumentNode> children) {
    super(children);
  }

  @Override
  String getType() {
    return TYPE;
  }
}
