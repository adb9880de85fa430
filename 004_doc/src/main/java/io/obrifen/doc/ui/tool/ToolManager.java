package io.obrifen.doc.ui.tool;

/**
 * Tells a Docpad which inserter builds each tool of its toolbar.
 */
public interface ToolManager {
	/**
	 * Registers the inserter of a tool under a name, replacing any inserter registered before
	 * under that name.
	 */
	public void registerInserter(String tool, ToolInserter toolInserter);

	/**
	 * Registers the inserter of a tool under the tool's {@link Tool#toString()}.
	 */
	public void registerInserter(Tool tool, ToolInserter toolInserter);

	/**
	 * Returns the inserter registered under the name, or null if there is none.
	 */
	public ToolInserter getInserter(String tool);
}
