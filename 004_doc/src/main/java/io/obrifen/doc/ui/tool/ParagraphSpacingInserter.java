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
 * Adds a box choosing the line height of every paragraph the selection touches, as a multiple of
 * the font size. The box shows the line height of the paragraph where the selection starts.
 */
public class ParagraphSpacingInserter implements ToolInserter {
	private static final String[] LINE_HEIGHTS = {"1", "1.15", "1.5", "2", "2.5", "3"};

	@Override
	public void insertTool(Docpad docpad, Toolbar toolbar) {
		Editor editor = Editor.getInstance(docpad);
		Combobox cb = new Combobox();
		cb.setReadonly(true);
		cb.setTooltiptext("Line Spacing");
		cb.setWidth("80px");
		Arrays.stream(LINE_HEIGHTS).forEach(cb::appendItem);
		cb.addEventListener("onSelect", e -> {
			Comboitem selected = cb.getSelectedItem();
			if (selected == null) {
				return;
			}
			double lineHeight = Double.parseDouble(selected.getLabel());
			editor.execute(Commands.findSelection().paragraphStyle(style -> style.withLineHeight(lineHeight)));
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
			double lh = sv.getStartParagraphStyle(ParagraphStyle::getLineHeight);
			// A line height not in the list is shown as it is, e.g. "1.75".
			String label = lh == (int) lh ? String.valueOf((int) lh) : String.valueOf(lh);
			int index = Arrays.asList(LINE_HEIGHTS).indexOf(label);
			if (index >= 0) {
				cb.setSelectedIndex(index);
			} else {
				cb.setValue(label);
			}
		});
		toolbar.appendChild(cb);
	}
}
