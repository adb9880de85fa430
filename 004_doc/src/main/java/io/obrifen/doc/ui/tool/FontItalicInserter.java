package io.obrifen.doc.ui.tool;

import io.obrifen.doc.api.editor.Commands;
import io.obrifen.doc.api.editor.Editor;
import io.obrifen.doc.api.editor.SelectionView;
import io.obrifen.doc.api.impl.node.style.TextStyle;
import io.obrifen.doc.ui.Docpad;

import org.zkoss.zul.Toolbar;

public class FontItalicInserter implements ToolInserter {
	@Override
	public void insertTool(Docpad docpad, Toolbar toolbar) {
		Editor editor = Editor.getInstance(docpad);
		DocpadToolbarbutton btn = new DocpadToolbarbutton();
		btn.setIconSclass("z-icon-italic");
		btn.setTooltiptext("Italic");		
		// Toggling needs a range selection. Italic is removed only when all of the text is italic;
		// otherwise all of it becomes italic.
		btn.addEventListener("onClick", e -> {
			SelectionView sv = editor.getSelection();
			if (sv == null || !sv.isRange()) {
				return;
			}
			boolean allItalic = sv.allTextStylesMatched(TextStyle::isItalic);
			editor.execute(Commands.findSelection().textStyle(style -> style.withItalic(!allItalic)));
			btn.setMatched(!allItalic);
		});
		// sync the button with the current selection when the docpad changes
		docpad.addEventListener("onDocpadChange", e -> {
			
			// Syncing is skipped while the toolbar's container is hidden.
			if (!toolbar.getParent().isVisible()) {
				return;
			}
			SelectionView sv = editor.getSelection();
			if (sv == null) {
				return;
			}
			btn.setMatched(sv.allTextStylesMatched(TextStyle::isItalic));
		});

		toolbar.appendChild(btn);				
	}
}
