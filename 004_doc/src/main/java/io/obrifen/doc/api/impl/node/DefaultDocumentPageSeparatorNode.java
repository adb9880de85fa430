package io.obrifen.doc.api.impl.node;

import io.obrifen.doc.api.DocumentNode;
import io.obrifen.doc.api.impl.util.ObjectMapperUtil;

import java.util.Collection;

import org.zkoss.zk.ui.UiException;

/**
 * A container node that separates content by inserting a horizontal line, optionally surrounded by
 * copies of the page footer and header. It may be inserted automatically by the document model.
 */
public class DefaultDocumentPageSeparatorNode extends AbstractDocumentNode {
  static final String TYPE = "page-separator";

  /**
   * Constructs the node with the given children.
   *
   * @param autoInserted indicating if the node is inserted by the model automatically.
   * @param children The children to be added.
   */
  public DefaultDocumentPageSeparatorNode(boolean autoInserted,
      Collection<DocumentNode> children) {
    super(children);
    // The "auto" attribute is added only when true; otherwise it is absent rather than false.
    if (autoInserted) addAttribute("auto", true);
  }

  public DefaultDocumentPageSeparatorNode(boolean autoInserted,
      DefaultDocumentPageHeaderNode header, DefaultDocumentPageFooterNode footer) {
    if (autoInserted) addAttribute("auto", true);
    // The order is footer, then rule, then header, so the ending page's footer sits above the line
    // and the next page's header below it. Margins are copied through a map, so the given nodes
    // are not moved into this separator.
    if (footer != null) {
      addChild(DefaultDocumentNodeFactory.create(ObjectMapperUtil.toMap(footer)));
    }

    addChild(new DefaultDocumentHorizontalRuleNode());

    if (header != null) {
      addChild(DefaultDocumentNodeFactory.create(ObjectMapperUtil.toMap(header)));
    }
  }

  @Override
  String getType() {
    return TYPE;
  }

  @Override
  public void beforeChildAdded(DocumentNode child) {
    // Only rules and margins are accepted. The footer-rule-header order is set by the constructor
    // and not enforced here.
    if (!(child instanceof DefaultDocumentHorizontalRuleNode)
        && !(child instanceof AbstractDocumentPageMarginNode)) {
      throw new UiException(
          "Page break node can only have horizontal rule or page margin as its children.");
    }
    super.beforeChildAdded(child);
  }
}
