/*
 * Models a table block whose children are TableRowNode rows; getType reports "table", and accept
 * double-dispatches to the visitor's table overload.
 */
package io.obrifen.doc.api.impl.node;

import io.obrifen.doc.api.impl.node.style.TableStyle;

import java.util.List;

/**
 * A table; its children are the rows.
 */
public class TableNode extends BlockNode<TableRowNode, TableStyle> {

	static final String TYPE = "table";

	public TableNode() {
		// Every constructor funnels into the three-argument one, with TableStyle.DEFAULT as the
		// style when none is given.
		this(TableStyle.DEFAULT, null);
	}

	public TableNode(List<TableRowNode> rows) {
		this(TableStyle.DEFAULT, rows);
	}

	public TableNode(TableStyle style, List<TableRowNode> rows) {
		super(style, rows);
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
