/*
 * Adds an editable combobox of common font sizes. A typed value confirmed with Enter is applied as
 * a decimal size, and a chosen list item is applied as its integer label; both go to the text of
 * the selection. On each docpad change the box shows the shared size, or is cleared when sizes
 * differ.
 */
package io.obrifen.doc.ui.tool;

import io.obrifen.doc.api.editor.Commands;
import io.obrifen.doc.api.editor.Editor;
import io.obrifen.doc.api.editor.SelectionView;
import io.obrifen.doc.api.impl.node.style.TextStyle;
import io.obrifen.doc.ui.Docpad;

import java.util.Arrays;

import org.zkoss.zul.Combobox;
import org.zkoss.zul.Comboitem;
import org.zkoss.zul.Toolbar;

public class FontSizeInserter implements ToolInserter {
	/**
	 * Every entry parses as an integer, which the onSelect handler's Integer.parseInt relies on.
	 */
	public static final String[] FONT_SIZES = {
			"8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24",
			"26","28", "36", "48", "72"
	};
	@Override
	public void insertTool(Docpad docpad, Toolbar toolbar) {
		Editor editor = Editor.getInstance(docpad);
		Combobox cb = new Combobox();
		cb.setTooltiptext("Font Size");
		cb.setWidth("100px");
		Arrays.stream(FONT_SIZES).forEach(cb::appendItem);
		cb.addEventListener("onOK", e -> {
			String f = cb.getValue();
			double size;
			try {
				// Accepts fractional input, so typing 10.5 applies a size of 10.5.
				size = Double.parseDouble(f);
			} catch (NumberFormatException ex) {
				// ignore input that is not a number
				return;
			}
			editor.execute(Commands.findSelection().textStyle(style -> style.withFontSize(size)));

		});
		cb.addEventListener("onSelect", e -> {
			Comboitem selected = cb.getSelectedItem();
			if (selected == null) {
				return;
			}
			String f = selected.getLabel();
			editor.execute(Commands.findSelection().textStyle(style -> style.withFontSize(Integer.parseInt(f))));
		});
		
		// Index 4 is "12", the size shown at start.
		cb.setSelectedIndex(4);
		
		// sync the combobox with the current selection when the docpad changes
		docpad.addEventListener("onDocpadChange", e -> {

			if (!toolbar.getParent().isVisible()) {
				return;
			}
			SelectionView sv = editor.getSelection();
			if (sv == null) {
				return;
			}
			boolean allMatched = sv.allTextStylesMatched(TextStyle::getFontSize);
			if (allMatched) {

				double fs = sv.getStartTextNodeStyle(TextStyle::getFontSize);
				// Whole sizes print without a decimal part, so 12.0 shows as 12 while 10.5 stays
				// 10.5.
				cb.setValue(fs == (int) fs ? String.valueOf((int) fs) : String.valueOf(fs));
			} else {
				cb.setValue("");
			}
		});		
		toolbar.appendChild(cb);		

	}


}
