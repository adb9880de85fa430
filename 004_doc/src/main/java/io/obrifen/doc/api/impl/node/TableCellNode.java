/*
 * A container of blocks that sits in a table row; the constructors without a style use
 * TableCellStyle.DEFAULT.
 */
package io.obrifen.doc.api.impl.node;

import io.obrifen.doc.api.impl.node.style.TableCellStyle;

import java.util.List;

/**
 * A cell of a table row, holding blocks.
 */
public class TableCellNode extends ContainerNode<TableRowNode, TableCellStyle> {

	/**
	 * The JSON type string; DefaultDocumentNodeFactory maps it to this class and to TableCellStyle
	 * when it builds nodes and styles from JSON.
	 */
	static final String TYPE = "td";

	public TableCellNode() {
		this(TableCellStyle.DEFAULT, null);
	}

	public TableCellNode(List<BlockNode<?, ?>> children) {
		this(TableCellStyle.DEFAULT, children);
	}

	public TableCellNode(TableCellStyle style, List<BlockNode<?, ?>> children) {
		super(style, children);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public <R> R accept(DocumentNodeVisitor<R> visitor) {
		return visitor.visit(this);
	}
}
