/*
 * Models a table row whose parent is a TableNode and whose children are TableCellNode cells;
 * getType reports "tr", and accept double-dispatches to the visitor's row overload.
 */
package io.obrifen.doc.api.impl.node;

import io.obrifen.doc.api.impl.node.style.TableRowStyle;

import java.util.List;

/**
 * A row of a table; its children are the cells.
 */
public class TableRowNode extends AbstractDocumentNode<TableNode, TableCellNode, TableRowStyle> {

	static final String TYPE = "tr";

	public TableRowNode() {
		this(TableRowStyle.DEFAULT, null);
	}

	public TableRowNode(List<TableCellNode> cells) {
		this(TableRowStyle.DEFAULT, cells);
	}

	public TableRowNode(TableRowStyle style, List<TableCellNode> cells) {
		super(style, cells);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public <R> R accept(DocumentNodeVisitor<R> visitor) {
		// The compiler picks the visit overload from the static type of this, TableRowNode.
		return visitor.visit(this);
	}
}
