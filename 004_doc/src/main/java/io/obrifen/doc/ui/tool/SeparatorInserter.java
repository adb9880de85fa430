package io.obrifen.doc.ui.tool;

import io.obrifen.doc.ui.Docpad;

import org.zkoss.zul.Separator;
import org.zkoss.zul.Toolbar;

/**
 * Adds a vertical bar between groups of tools. It does not touch the document.
 */
public class SeparatorInserter implements ToolInserter {
	@Override
	public void insertTool(Docpad docpad, Toolbar toolbar) {
		Separator separator = new Separator("vertical");
		separator.setBar(true);
		toolbar.appendChild(separator);
	}
}
