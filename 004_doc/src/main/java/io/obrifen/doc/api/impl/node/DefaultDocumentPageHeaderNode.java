package io.obrifen.doc.api.impl.node;

import io.obrifen.doc.api.DocumentNode;

import java.util.Collection;

/**
 * Represents a header at the top of a page in a document.
 *
 * <p>
 * A {@code DefaultDocumentPageHeaderNode} is used to define content that appears at the top of each
 * page, such as a title or chapter name.
 * </p>
 */
public class DefaultDocumentPageHeaderNode extends AbstractDocumentPageMarginNode {
  static final String TYPE = "header";

  /**
   * This creates an empty header. An edit inside one header is replayed on every other header in
   * the model.
   */
  public DefaultDocumentPageHeaderNode() {
    super();
  }

  public DefaultDocumentPageHeaderNode(Collection<DocumentNode> children) {
    super(children);
  }

  @Override
  String getType() {
    return TYPE;
  }
}
