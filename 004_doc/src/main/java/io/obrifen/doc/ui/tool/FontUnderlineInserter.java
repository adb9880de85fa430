/*
 * Adds an underline toggle button for the selected text. On each docpad change it shows whether
 * all selected text is underlined.
 */
package io.obrifen.doc.ui.tool;

import io.obrifen.doc.api.editor.Commands;
import io.obrifen.doc.api.editor.Editor;
import io.obrifen.doc.api.editor.SelectionView;
import io.obrifen.doc.api.impl.node.style.TextStyle;
import io.obrifen.doc.ui.Docpad;

import org.zkoss.zul.Toolbar;

public class FontUnderlineInserter implements ToolInserter {
	@Override
	public void insertTool(Docpad docpad, Toolbar toolbar) {
		Editor editor = Editor.getInstance(docpad);
		DocpadToolbarbutton btn = new DocpadToolbarbutton();
		btn.setIconSclass("z-icon-underline");
		btn.setTooltiptext("Underline");
		btn.addEventListener("onClick", e -> {
			SelectionView sv = editor.getSelection();
			// A collapsed caret is ignored, so a click acts only on a range of text.
			if (sv == null || !sv.isRange()) {
				return;
			}
			// Fully underlined text loses its underline, and mixed or plain text becomes
			// underlined. The button state is updated at once from that result.
			boolean allUnderline = sv.allTextStylesMatched(TextStyle::isUnderline);
			editor.execute(Commands.findSelection().textStyle(style -> style.withUnderline(!allUnderline)));
			btn.setMatched(!allUnderline);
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
			btn.setMatched(sv.allTextStylesMatched(TextStyle::isUnderline));
		});
		toolbar.appendChild(btn);				
	}
}
