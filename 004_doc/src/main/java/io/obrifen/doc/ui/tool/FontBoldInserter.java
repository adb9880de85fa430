/*
 * Adds a bold toggle button that applies or removes bold on the selected text. On each docpad
 * change it shows whether all selected text is bold.
 */
package io.obrifen.doc.ui.tool;

import io.obrifen.doc.api.editor.Commands;
import io.obrifen.doc.api.editor.Editor;
import io.obrifen.doc.api.editor.SelectionView;
import io.obrifen.doc.api.impl.node.style.TextStyle;
import io.obrifen.doc.ui.Docpad;

import org.zkoss.zul.Toolbar;

public class FontBoldInserter implements ToolInserter {
	
	@Override
	public void insertTool(Docpad docpad, Toolbar toolbar) {
		Editor editor = Editor.getInstance(docpad);
		DocpadToolbarbutton btn = new DocpadToolbarbutton();
		btn.setIconSclass("z-icon-bold");
		btn.setTooltiptext("Bold");
		btn.addEventListener("onClick", e -> {
			SelectionView sv = editor.getSelection();
			// A caret without a range is ignored, so a click acts only on a selection that spans
			// text.
			if (sv == null || !sv.isRange()) {
				return;
			}
			// Fully bold text becomes unbold, and anything else, such as partly bold text, becomes
			// all bold. The button state is set at once from the same result.
			boolean allBold = sv.allTextStylesMatched(TextStyle::isBold);
			editor.execute(Commands.findSelection().textStyle(style -> style.withBold(!allBold)));
			btn.setMatched(!allBold);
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
			btn.setMatched(sv.allTextStylesMatched(TextStyle::isBold));
		});

		toolbar.appendChild(btn);
				
	}

}
