/*
 * Builds the default toolbar, then adds import and export buttons. The parent's inserters are
 * registered first, and the two new ones follow under their own actions.
 */
package io.obrifen.doc.io.toolbar;

import io.obrifen.doc.ui.toolbar.DefaultToolbarManager;
import io.obrifen.doc.ui.toolbar.ToolbarAction;

/**
 * An extension of {@code DefaultToolbarManager} that provide import/export features
 */
public class KkdocIOToolbarManager extends DefaultToolbarManager {

    @Override
    protected void initDefaultInserters() {
        super.initDefaultInserters();
        registerInserter(ToolbarAction.IMPORTER, new ImporterInserter());
        registerInserter(ToolbarAction.EXPORTER, new ExporterInserter());
    }
}
