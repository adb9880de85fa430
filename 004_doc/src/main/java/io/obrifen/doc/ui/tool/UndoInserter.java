package io.obrifen.doc.ui.tool;

import io.obrifen.doc.api.editor.Editor;
import io.obrifen.doc.ui.Docpad;

import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Toolbarbutton;

/**
 * Adds a button that undoes the last change of the document; it is disabled while there is
 * nothing to undo.
 */
public class UndoInserter implements ToolInserter {
	@Override
	public void insertTool(Docpad docpad, Toolbar toolbar) {
		Editor editor = Editor.getInstance(docpad);
		Toolbarbutton btn = new Toolbarbutton();
		btn.setIconSclass("z-icon-rotate-left");
		btn.setTooltiptext("Undo");
		btn.setDisabled(!editor.canUndo());
		// Does nothing when there is nothing to undo.
		btn.addEventListener("onClick", e -> editor.undo());

		// sync the button with the history when the docpad changes
		docpad.addEventListener("onDocpadChange", e -> {
			if (!toolbar.getParent().isVisible()) {
				return;
			}
			btn.setDisabled(!editor.canUndo());
		});
		toolbar.appendChild(btn);
	}
}
