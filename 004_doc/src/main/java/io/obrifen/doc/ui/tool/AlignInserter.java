/*
 * Adds an alignment button whose popup lists one menu item per paragraph alignment value. Choosing
 * an item applies that alignment to the selected paragraphs and switches the button icon to match.
 * On each docpad change the icon follows the alignment of the selection's first paragraph. The
 * button and its popup are both appended to the toolbar.
 */
package io.obrifen.doc.ui.tool;

import io.obrifen.doc.api.editor.Commands;
import io.obrifen.doc.api.editor.Editor;
import io.obrifen.doc.api.editor.SelectionView;
import io.obrifen.doc.api.impl.node.style.ParagraphStyle;
import io.obrifen.doc.ui.Docpad;

import java.util.Arrays;

import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Toolbarbutton;

public class AlignInserter implements ToolInserter {
	@Override
	public void insertTool(Docpad docpad, Toolbar toolbar) {
		Editor editor = Editor.getInstance(docpad);
		Toolbarbutton btn = new Toolbarbutton();
		btn.setIconSclass("z-icon-align-left");
		btn.setTooltiptext("Align");
		Menupopup pp = new Menupopup();
		// The popup opens below the button's start edge, and a second click on the button closes
		// it.
		btn.setPopupAttributes(pp, "after_start", null, null, "toggle");

		Arrays.stream(ParagraphStyle.Align.values()).forEach(v -> {
			Menuitem item = new Menuitem();
			// The icon class is built from the lowercased value name, so a value printing as
			// CENTER gives z-icon-align-center; the sync listener below uses the same rule.
			String iconSclass = "z-icon-align-" + v.toString().toLowerCase();
			item.setIconSclass(iconSclass);
			item.setTooltiptext(v + " align");
			item.addEventListener("onClick", e -> {
				editor.execute(Commands.findSelection().paragraphStyle(style -> style.withAlign(v)));
				btn.setIconSclass(iconSclass);
			});
			pp.appendChild(item);
		});

		// sync the button with the current selection when the docpad changes
		docpad.addEventListener("onDocpadChange", e -> {

			// Syncing is skipped while the toolbar's parent is hidden, and the toolbar must
			// already be attached to a parent when this runs.
			if (!toolbar.getParent().isVisible()) {
				return;
			}
			SelectionView sv = editor.getSelection();
			if (sv == null) {
				return;
			}

			String iconSclass = "z-icon-align-" + sv.getStartParagraphStyle(ParagraphStyle::getAlign).toString().toLowerCase();
			btn.setIconSclass(iconSclass);
		});
		toolbar.appendChild(btn);
		toolbar.appendChild(pp);
	}

}
