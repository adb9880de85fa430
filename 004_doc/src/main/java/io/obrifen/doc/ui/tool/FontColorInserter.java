/*
 * Adds a color box that sets the color of the selected text. It shows the text color the selection
 * shares each time the docpad changes.
 */
package io.obrifen.doc.ui.tool;

import io.obrifen.doc.api.editor.Commands;
import io.obrifen.doc.api.editor.Editor;
import io.obrifen.doc.api.editor.SelectionView;
import io.obrifen.doc.api.impl.node.style.Color;
import io.obrifen.doc.api.impl.node.style.TextStyle;
import io.obrifen.doc.ui.Docpad;

import org.zkoss.zkex.zul.Colorbox;
import org.zkoss.zul.Toolbar;

public class FontColorInserter implements ToolInserter {
	@Override
	public void insertTool(Docpad docpad, Toolbar toolbar) {
		Editor editor = Editor.getInstance(docpad);
		Colorbox colorbox = new Colorbox();
		colorbox.setTooltiptext("Font Color");
		colorbox.addEventListener("onChange", e -> {
			// Decodes the box's color string and applies it as the text color across the whole
			// selection.
			Color color = Color.decode(colorbox.getColor());
			editor.execute(Commands.findSelection().textStyle(style -> style.withColor(color)));
		});

		// sync the color box with the current selection when the docpad changes
		docpad.addEventListener("onDocpadChange", e -> {

			// Syncing is skipped while the toolbar's parent is hidden, and the toolbar must be
			// attached to a parent for this check.
			if (!toolbar.getParent().isVisible()) {
				return;
			}
			SelectionView sv = editor.getSelection();
			if (sv == null) {
				return;
			}
			boolean allMatched = sv.allTextStylesMatched(TextStyle::getColor);
			Color color = sv.getStartTextNodeStyle(TextStyle::getColor);
			// Falls back to white when colors differ across the selection or the start node has no
			// color.
			String c = allMatched && color != null ? Color.toHexString(color) : "#FFFFFF";
			colorbox.setColor(c);
		});
		toolbar.appendChild(colorbox);
	}
	

}
