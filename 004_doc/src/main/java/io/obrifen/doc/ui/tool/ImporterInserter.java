/*
 * Adds no control to the toolbar; insertTool is empty.
 */
package io.obrifen.doc.ui.tool;

import io.obrifen.doc.ui.Docpad;

import org.zkoss.zul.Toolbar;

public class ImporterInserter implements ToolInserter {
	@Override
	public void insertTool(Docpad docpad, Toolbar toolbar) {
		
	}
}
