package io.obrifen.doc.ui.tool;

import io.obrifen.doc.api.editor.Editor;
import io.obrifen.doc.ui.Docpad;

import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Toolbarbutton;

/**
 * Adds a button that redoes the last undone change; it is disabled while there is
 * nothing to redo.
 */
public class RedoInserter implements ToolInserter {
	@Override
	public void insertTool(Docpad docpad, Toolbar toolbar) {
		Editor editor = Editor.getInstance(docpad);
		Toolbarbutton btn = new Toolbarbutton();
		btn.setIconSclass("z-icon-rotate-right");
		btn.setTooltiptext("Redo");
		btn.setDisabled(!editor.canRedo());
		// Does nothing when there is nothing to redo.
		btn.addEventListener("onClick", e -> editor.redo());

		// sync the button with the history when the docpad changes
		docpad.addEventListener("onDocpadChange", e -> {
			if (!toolbar.getParent().isVisible()) {
				return;
			}
			btn.setDisabled(!editor.canRedo());
		});
		toolbar.appendChild(btn);
	}
}
