/*
 * An image block node whose look comes from an ImageStyle; it takes no children, shows callers one
 * empty text child instead, and hands itself to a visitor.
 */
package io.obrifen.doc.api.impl.node;

import io.obrifen.doc.api.impl.node.style.ImageStyle;

import java.util.List;

import org.zkoss.zk.ui.UiException;

public class ImageNode extends BlockNode<TextNode, ImageStyle>{

	static final String TYPE = "img";

	public ImageNode(String url) {
		this(new ImageStyle.Builder().setUrl(url).build());
	}

	public ImageNode(ImageStyle style) {
		super(style);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public List<TextNode> getChildren() {
		return List.of(new TextNode(""));
	}

	@Override
	public void addChild(int index, TextNode child) {
		throw new UiException("ImageNode cannot have children.");
	}

	@Override
	public void removeChild(TextNode child) {
		throw new UiException("ImageNode cannot have children.");
	}

	@Override
	public <R> R accept(DocumentNodeVisitor<R> visitor) {
		return visitor.visit(this);
	}
}
