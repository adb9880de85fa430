package io.obrifen.doc.ui.tool;

import io.obrifen.doc.api.editor.Commands;
import io.obrifen.doc.api.editor.Editor;
import io.obrifen.doc.ui.Docpad;

import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Toolbarbutton;

/**
 * Adds a button that takes every paragraph the selection touches one indent level back, never
 * below 0.
 */
public class ParagraphDecreaseIndentInserter implements ToolInserter {
	@Override
	public void insertTool(Docpad docpad, Toolbar toolbar) {
		Editor editor = Editor.getInstance(docpad);
		Toolbarbutton btn = new Toolbarbutton();
		btn.setIconSclass("z-icon-outdent");
		btn.setTooltiptext("Decrease Indent");
		btn.addEventListener("onClick", e ->
			editor.execute(Commands.findSelection().paragraphStyle(style -> style.withIndent(Math.max(0, style.getIndent() - 1)))));
		toolbar.appendChild(btn);
	}
}
