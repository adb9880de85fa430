/*
 * Adds an import button to a docpad toolbar with a popup menu of one upload entry per importer
 * type; an uploaded file is parsed into a new document model that replaces the docpad's current
 * one.
 */
package io.obrifen.doc.io.tool;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.io.importer.Importers;
import io.obrifen.doc.ui.Docpad;
import io.obrifen.doc.ui.tool.ToolInserter;

import java.util.Arrays;

import org.zkoss.zk.ui.event.UploadEvent;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Toolbarbutton;

/**
 * ImporterInserter is responsible for creating the import button
 */
public class ImporterInserter implements ToolInserter {

    @Override
    public void insertTool(Docpad docpad, Toolbar toolbar) {
        Toolbarbutton btn = new Toolbarbutton();
        btn.setIconSclass("z-icon-solid z-icon-file-import");
        btn.setTooltiptext("Import");

        Menupopup pp = new Menupopup();
        btn.setPopupAttributes(pp, "after_start", null, null, "toggle");

        Arrays.stream(Importers.Type.values()).forEach(v -> {
            Menuitem item = new Menuitem(v.toString());
            // Limits the browser file picker to files ending in the lowercased type name.
            item.setUpload("true,accept=." + v.toString().toLowerCase());
            item.addEventListener("onUpload", e -> {
                // The importer is looked up without the entry's type, so every entry hands its
                // upload to the same importer.
                DocumentModel model = Importers.getImporter().imports(((UploadEvent) e).getMedia().getStreamData());
                docpad.setModel(model);
            });

            pp.appendChild(item);
        });

        toolbar.appendChild(btn);
        toolbar.appendChild(pp);
    }
}
