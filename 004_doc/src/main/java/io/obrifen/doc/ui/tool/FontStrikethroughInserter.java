/*
 * Adds a strikethrough toggle button for the selected text. On each docpad change it shows whether
 * all selected text is struck through.
 */
package io.obrifen.doc.ui.tool;

import io.obrifen.doc.api.editor.Commands;
import io.obrifen.doc.api.editor.Editor;
import io.obrifen.doc.api.editor.SelectionView;
import io.obrifen.doc.api.impl.node.style.TextStyle;
import io.obrifen.doc.ui.Docpad;

import org.zkoss.zul.Toolbar;

public class FontStrikethroughInserter implements ToolInserter {
	@Override
	public void insertTool(Docpad docpad, Toolbar toolbar) {
		Editor editor = Editor.getInstance(docpad);
		DocpadToolbarbutton btn = new DocpadToolbarbutton();
		btn.setIconSclass("z-icon-strikethrough");
		btn.setTooltiptext("Strikethrough");
		btn.addEventListener("onClick", e -> {
			SelectionView sv = editor.getSelection();
			// A collapsed caret is ignored, so a click acts only on a range of text.
			if (sv == null || !sv.isRange()) {
				return;
			}
			// If all the text is struck through, the strike is removed; otherwise, as with mixed
			// text, it is applied to all. The button follows the new state at once.
			boolean allStrikethrough = sv.allTextStylesMatched(TextStyle::isStrikethrough);
			editor.execute(Commands.findSelection().textStyle(style -> style.withStrikethrough(!allStrikethrough)));
			btn.setMatched(!allStrikethrough);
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
			btn.setMatched(sv.allTextStylesMatched(TextStyle::isStrikethrough));
		});
		toolbar.appendChild(btn);				
	}
}
