package io.obrifen.doc.ui.tool;

import io.obrifen.doc.api.editor.Commands;
import io.obrifen.doc.api.editor.Editor;
import io.obrifen.doc.ui.Docpad;

import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Toolbarbutton;

/**
 * Adds a button that indents every paragraph the selection touches by one level.
 */
public class ParagraphIncreaseIndentInserter implements ToolInserter {
	@Override
	public void insertTool(Docpad docpad, Toolbar toolbar) {
		Editor editor = Editor.getInstance(docpad);
		Toolbarbutton btn = new Toolbarbutton();
		btn.setIconSclass("z-icon-indent");
		btn.setTooltiptext("Increase Indent");
		btn.addEventListener("onClick", e ->
			editor.execute(Commands.findSelection().paragraphStyle(style -> style.withIndent(style.getIndent() + 1))));
		toolbar.appendChild(btn);
	}
}
