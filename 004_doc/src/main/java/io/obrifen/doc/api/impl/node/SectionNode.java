package io.obrifen.doc.api.impl.node;

import io.obrifen.doc.api.impl.node.style.SectionStyle;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A section: blocks on pages of one size and margins, with headers and footers per
 * {@link PageType}. Headers and footers are not among the children.
 */
public class SectionNode extends ContainerNode<RootNode, SectionStyle> {

	static final String TYPE = "section";

	private final Map<PageType, HeaderNode> _headers = new EnumMap<>(PageType.class);
	private final Map<PageType, FooterNode> _footers = new EnumMap<>(PageType.class);

	public SectionNode() {
		this(SectionStyle.DEFAULT, null);
	}

	public SectionNode(List<BlockNode<?, ?>> children) {
		this(SectionStyle.DEFAULT, children);
	}

	public SectionNode(SectionStyle style, List<BlockNode<?, ?>> children) {
		super(style, children);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	/**
	 * @return the header for that page type, or null
	 */
	public HeaderNode getHeader(PageType type) {
		return _headers.get(type);
	}

	/**
	 * @param header the header for that page type, or null to remove it
	 */
	public void setHeader(PageType type, HeaderNode header) {
		setPageMargin(_headers, type, header);
	}

	/**
	 * @return the footer for that page type, or null
	 */
	public FooterNode getFooter(PageType type) {
		return _footers.get(type);
	}

	/**
	 * @param footer the footer for that page type, or null to remove it
	 */
	public void setFooter(PageType type, FooterNode footer) {
		setPageMargin(_footers, type, footer);
	}

	/**
	 * @return a read-only view of the headers by page type
	 */
	public Map<PageType, HeaderNode> getHeaders() {
		return Collections.unmodifiableMap(_headers);
	}

	/**
	 * @return a read-only view of the footers by page type
	 */
	public Map<PageType, FooterNode> getFooters() {
		return Collections.unmodifiableMap(_footers);
	}

	private <T extends ContainerNode<SectionNode, ?>> void setPageMargin(Map<PageType, T> map, PageType type, T node) {
		T old = node == null ? map.remove(type) : map.put(type, node);
		if (old != null) {
			old.setParent(null);
		}
		if (node != null) {
			node.setParent(this);
		}
	}

	@Override
	public <R> R accept(DocumentNodeVisitor<R> visitor) {
		return visitor.visit(this);
	}
}
