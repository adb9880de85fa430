package io.obrifen.doc.ui.tool;

import io.obrifen.doc.api.editor.Commands;
import io.obrifen.doc.api.editor.Editor;
import io.obrifen.doc.api.editor.SelectionView;
import io.obrifen.doc.api.impl.node.style.ParagraphStyle;
import io.obrifen.doc.ui.Docpad;

import java.util.Arrays;

import org.zkoss.zul.Combobox;
import org.zkoss.zul.Comboitem;
import org.zkoss.zul.Toolbar;

/**
 * Adds a box choosing the type of every paragraph the selection touches: a plain paragraph or a
 * heading. The box shows the type of the paragraph where the selection starts.
 */
public class ParagraphTypeInserter implements ToolInserter {
	@Override
	public void insertTool(Docpad docpad, Toolbar toolbar) {
		Editor editor = Editor.getInstance(docpad);
		Combobox cb = new Combobox();
		cb.setReadonly(true);
		cb.setTooltiptext("Paragraph Type");
		ParagraphStyle.Type[] types = ParagraphStyle.Type.values();
		Arrays.stream(types).forEach(t -> {
			// P shows as "Paragraph", H1 as "Heading 1" and so on.
			Comboitem item = new Comboitem(t == ParagraphStyle.Type.P ? "Paragraph" : "Heading " + t.name().substring(1));
			item.setValue(t);
			cb.appendChild(item);
		});
		cb.addEventListener("onSelect", e -> {
			Comboitem selected = cb.getSelectedItem();
			if (selected == null) {
				return;
			}
			ParagraphStyle.Type type = selected.getValue();
			editor.execute(Commands.findSelection().paragraphStyle(style -> style.withType(type)));
		});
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
			cb.setSelectedIndex(Arrays.asList(types).indexOf(sv.getStartParagraphStyle(ParagraphStyle::getType)));
		});
		toolbar.appendChild(cb);
	}
}
