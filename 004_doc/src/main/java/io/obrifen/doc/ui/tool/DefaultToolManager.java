/*
 * Keeps a registry from tool names to the inserters that add each tool's controls to a toolbar,
 * and fills it with the built-in inserters when constructed. The enum overload routes through the
 * string form, so both overloads share one map and lookups use the same string keys.
 */
package io.obrifen.doc.ui.tool;

import java.util.HashMap;
import java.util.Map;

public class DefaultToolManager implements ToolManager {
	/**
	 * Keyed by tool name string; a later registration under the same key replaces the earlier
	 * inserter.
	 */
	protected final Map<String, ToolInserter> _adderMap = new HashMap<>();
	
	public DefaultToolManager() {
		initDefaultAdders();
	}
	/**
	 * Runs from the constructor, so an override runs before any subclass field initializers;
	 * overriding it replaces or extends the default set.
	 */
	protected void initDefaultAdders() {
		
		registerInserter(Tool.SEPARATOR,			  new SeparatorInserter());
		registerInserter(Tool.UNDO,                   new UndoInserter());
		registerInserter(Tool.REDO,                   new RedoInserter());
		registerInserter(Tool.PARAGRAPH_TYPE,         new ParagraphTypeInserter());
		registerInserter(Tool.FONT_FAMILY,            new FontFamilyInserter());
		registerInserter(Tool.FONT_SIZE,              new FontSizeInserter());
		registerInserter(Tool.FONT_BOLD,              new FontBoldInserter());
		registerInserter(Tool.FONT_ITALIC,            new FontItalicInserter());
		registerInserter(Tool.FONT_UNDERLINE,         new FontUnderlineInserter());
		registerInserter(Tool.FONT_STRIKETHROUGH,     new FontStrikethroughInserter());
		registerInserter(Tool.FONT_SUPERSCRIPT,       new FontSuperscriptInserter());
		registerInserter(Tool.FONT_SUBSCRIPT,         new FontSubscriptInserter());
		registerInserter(Tool.FONT_COLOR,             new FontColorInserter());
		registerInserter(Tool.FONT_BACKGROUND_COLOR,  new FontBackgroundColorInserter());
		registerInserter(Tool.ALIGN,                  new AlignInserter());
		registerInserter(Tool.PARAGRAPH_SPACING,      new ParagraphSpacingInserter());
		registerInserter(Tool.PARAGRAPH_DECREASE_INDENT, new ParagraphDecreaseIndentInserter());
		registerInserter(Tool.PARAGRAPH_INCREASE_INDENT, new ParagraphIncreaseIndentInserter());
		registerInserter(Tool.IMPORTER,               new ImporterInserter());
		registerInserter(Tool.EXPORTER,               new ExporterInserter());
	}
	
	
	@Override
	public void registerInserter(String tool,		ToolInserter toolInserter) {
		_adderMap.put(tool, toolInserter);
	}

	@Override
	public void registerInserter(Tool tool,			ToolInserter toolInserter) {
		// Uses the Tool value's toString as the key, so getInserter must be asked with that same
		// string.
		registerInserter(tool.toString(), toolInserter);
	}

	@Override
	public ToolInserter getInserter(String tool) {
		// Returns null for a name that has no registered inserter.
		return _adderMap.get(tool);
	}

}
