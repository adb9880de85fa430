/*
 * Toolbar button that holds a matched flag and shows it through the z-docpad-toolbar-matched style
 * class.
 */
package io.obrifen.doc.ui.tool;

import org.zkoss.zul.Toolbarbutton;

public class DocpadToolbarbutton extends Toolbarbutton {
	private boolean _matched;
	public void setMatched(boolean matched) {
		// Only a real change of state adds or removes the class.
		if (_matched != matched) {
			_matched = matched;
			if (_matched) {
				addSclass("z-docpad-toolbar-matched");
			} else {
				removeSclass("z-docpad-toolbar-matched");
			}
		}
	}
	public boolean isMatched() {
		return _matched;
	}
}
