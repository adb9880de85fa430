package io.obrifen.doc.ui.tool;

/**
 * The tools a Docpad toolbar can hold, in the order the default toolbar shows them. A tool is
 * registered in a {@link ToolManager} under its {@link #toString()}, which is its name, e.g.
 * "FONT_BOLD".
 */
public enum Tool {
	SEPARATOR,
	UNDO,
	REDO,
	PARAGRAPH_TYPE,
	FONT_FAMILY,
	FONT_SIZE,
	FONT_BOLD,
	FONT_ITALIC,
	FONT_UNDERLINE,
	FONT_STRIKETHROUGH,
	FONT_SUPERSCRIPT,
	FONT_SUBSCRIPT,
	FONT_COLOR,
	FONT_BACKGROUND_COLOR,
	ALIGN,
	PARAGRAPH_SPACING,
	PARAGRAPH_DECREASE_INDENT,
	PARAGRAPH_INCREASE_INDENT,
	IMPORTER,
	EXPORTER
}
