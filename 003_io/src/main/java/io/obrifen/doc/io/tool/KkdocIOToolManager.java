/*
 * Tool manager that keeps the default tools and also registers the import and export toolbar
 * inserters.
 */
package io.obrifen.doc.io.tool;

import io.obrifen.doc.ui.tool.DefaultToolManager;
import io.obrifen.doc.ui.tool.Tool;

public class KkdocIOToolManager extends DefaultToolManager {

    /**
     * initDefaultAdders, override for add importer and exporter inserters.
     */
    @Override
    protected void initDefaultAdders() {
        // Registers the default inserters first, then adds the two I/O ones.
        super.initDefaultAdders();
        registerInserter(Tool.IMPORTER, new ImporterInserter());
        registerInserter(Tool.EXPORTER, new ExporterInserter());
    }
}
