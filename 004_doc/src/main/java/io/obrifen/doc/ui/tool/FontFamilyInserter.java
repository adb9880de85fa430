/*
 * Adds a read-only combobox of fixed font families. Picking one applies it to the selected text
 * and previews that font on the box itself. On each docpad change the box shows the selection's
 * family when all the text shares one, and is cleared when it does not.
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

public class FontFamilyInserter implements ToolInserter {
	/**
	 * Each label is used both as the family value written to the text style and as the CSS
	 * font-family of its item.
	 */
	public static final String[] FONTS = {
			"Times New Roman", 
			"Georgia",
			"Arial", "Helvetica" , 
			"Verdana",
			"Tahoma",
			"Courier New", "Monaco",
			"Comic Sans MS",
			"Brush Script MT",
			"Impact", 			
			"Papyrus",
			"Trebuchet",
	};
	
	@Override
	public void insertTool(Docpad docpad, Toolbar toolbar) {
		Editor editor = Editor.getInstance(docpad);
		Combobox cb = new Combobox();
		// Read-only, so a family can come only from the list and never from typed text.
		cb.setReadonly(true);
		cb.setTooltiptext("Font Family");
		Arrays.stream(FONTS).forEach(f -> {
			Comboitem item = new Comboitem(f);
			item.setStyle("font-family:" + f + ";");
			cb.appendChild(item);
		});
		cb.addEventListener("onSelect", e-> {
			Comboitem selected = cb.getSelectedItem();
			if (selected == null) {
				return;
			}
			String f = selected.getLabel();
			cb.setStyle("font-family:" + f + ";");	
			editor.execute(Commands.findSelection().textStyle(style -> style.withFontFamily(f)));

		});
		// Starts on the first entry, Times New Roman, but nothing is applied to the text by this
		// call.
		cb.setSelectedIndex(0);
		
		// sync the combobox with the current selection when the docpad changes
		docpad.addEventListener("onDocpadChange", e -> {
			
			if (!toolbar.getParent().isVisible()) {
				return;
			}
			SelectionView sv = editor.getSelection();
			if (sv == null) {
				return;
			}
			boolean allMatched = sv.allTextStylesMatched(TextStyle::getFontFamily);
			if (allMatched) {
				
				String f = sv.getStartTextNodeStyle(TextStyle::getFontFamily);
				cb.setStyle("font-family:" + f + ";");
				// indexOf returns -1 when the shared family is not one of FONTS.
				cb.setSelectedIndex(Arrays.asList(FONTS).indexOf(f));
			} else {
				// An empty value marks a selection that mixes families.
				cb.setValue("");
			}
		});		
		toolbar.appendChild(cb);		
	}

}
