package io.obrifen.doc.ui.tool;

import io.obrifen.doc.ui.Docpad;

import org.zkoss.zul.Toolbar;

/**
 * Builds one tool of a Docpad toolbar.
 */
public interface ToolInserter {
	/**
	 * Appends the tool's components to the toolbar and registers its listeners on the docpad.
	 * Called once per docpad, when its toolbar is built.
	 *
	 * @param docpad the docpad the tool works on
	 * @param toolbar the toolbar to append to; its parent's visibility tells whether it is shown
	 */
	public void insertTool(Docpad docpad, Toolbar toolbar);
}
