/*
 * Adds an Import button to a toolbar, with a popup holding one upload menu item per importer type.
 * Uploading a file through an item parses its stream into a DocumentModel and replaces the
 * docpad's model with the result.
 */
package io.obrifen.doc.io.toolbar;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.io.importer.Importers;
import io.obrifen.doc.ui.Docpad;
import io.obrifen.doc.ui.toolbar.ToolbarActionInserter;

import java.util.Arrays;

import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.UploadEvent;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Toolbarbutton;

public class ImporterInserter implements ToolbarActionInserter {
    @Override
    public void insertTool(Docpad docpad, Toolbar toolbar) {
        final Toolbarbutton btn = new Toolbarbutton();
        btn.setIconSclass("z-icon-solid z-icon-file-import");
        btn.setTooltiptext("Import");
        Menupopup pp = new Menupopup();
        btn.setPopupAttributes(pp, "after_start", null, null, "toggle");

        Arrays.stream(Importers.Type.values()).forEach(v -> {
            Menuitem item = new Menuitem(v.toString());
            // The accept filter takes its extension from the lowercased type name, so a type named
            // DOCX gives "true,accept=.docx".
            item.setUpload("true,accept=." + v.toString().toLowerCase());
            item.addEventListener(Events.ON_UPLOAD, e -> {
                // getImporter() takes no type, so the chosen item decides only which extension is
                // accepted, not which importer parses the stream.
                DocumentModel model = Importers.getImporter().imports(((UploadEvent)e).getMedia()
                        .getStreamData());
                docpad.setModel(model);
            });
            pp.appendChild(item);
        });

        toolbar.appendChild(btn);
        toolbar.appendChild(pp);
    }
}
