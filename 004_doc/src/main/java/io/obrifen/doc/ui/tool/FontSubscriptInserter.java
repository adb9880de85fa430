/*
 * Adds a subscript toggle button for the selected text. On each docpad change it shows whether all
 * selected text is subscript.
 */
package io.obrifen.doc.ui.tool;

import io.obrifen.doc.api.editor.Commands;
import io.obrifen.doc.api.editor.Editor;
import io.obrifen.doc.api.editor.SelectionView;
import io.obrifen.doc.api.impl.node.style.TextStyle;
import io.obrifen.doc.ui.Docpad;

import org.zkoss.zul.Toolbar;

public class FontSubscriptInserter implements ToolInserter {
	@Override
	public void insertTool(Docpad docpad, Toolbar toolbar) {
		Editor editor = Editor.getInstance(docpad);
		DocpadToolbarbutton btn = new DocpadToolbarbutton();
		btn.setIconSclass("z-icon-subscript");
		btn.setTooltiptext("Subscript");
		btn.addEventListener("onClick", e -> {
			SelectionView sv = editor.getSelection();
			// A collapsed caret is ignored, so a click acts only on a range of text.
			if (sv == null || !sv.isRange()) {
				return;
			}
			boolean allSubscript = sv.allTextStylesMatched(TextStyle::isSubscript);
			// Superscript is cleared in the same style change, so this button never leaves text
			// both subscript and superscript.
			editor.execute(Commands.findSelection().textStyle(style -> style.withSuperscript(false).withSubscript(!allSubscript)));
			btn.setMatched(!allSubscript);
		});

		// sync the button with the current selection when the docpad changes
		docpad.addEventListener("onDocpadChange", e -> {
			
			if (!toolbar.getParent().isVisible()) {
				return;
			}
			SelectionView sv = editor.getSelection();
			if (sv == null) {
				return;
			}
			btn.setMatched(sv.allTextStylesMatched(TextStyle::isSubscript));
		});
		toolbar.appendChild(btn);				
	}
}
