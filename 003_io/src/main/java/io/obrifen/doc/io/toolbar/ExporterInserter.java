/*
 * Adds an Export button to a toolbar, with a popup listing one menu item per exporter type.
 * Clicking an item exports the docpad's current model to a temporary file, sends that file's bytes
 * to the browser as a download, then deletes the file.
 */
package io.obrifen.doc.io.toolbar;

import io.obrifen.doc.io.exporter.Exporters;
import io.obrifen.doc.ui.Docpad;
import io.obrifen.doc.ui.toolbar.ToolbarActionInserter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Filedownload;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Toolbarbutton;

public class ExporterInserter implements ToolbarActionInserter {
    @Override
    public void insertTool(Docpad docpad, Toolbar toolbar) {
        final Toolbarbutton btn = new Toolbarbutton();
        btn.setIconSclass("z-icon-solid z-icon-file-export");
        btn.setTooltiptext("Export");
        Menupopup pp = new Menupopup();
        btn.setPopupAttributes(pp, "after_start", null, null, "toggle");

        // Each type becomes one menu entry: its name is the label and, lowercased, the file
        // extension.
        Arrays.stream(Exporters.Type.values()).forEach(v -> {
            Menuitem item = new Menuitem(v.toString());
            item.addEventListener(Events.ON_CLICK, e -> {
                String ext = v.toString().toLowerCase();
                File file = File.createTempFile("output", "." + ext);
                try {
                    Exporters.getExporter(v).export(docpad.getModel(), file);
                    // For a type named PDF this sends MIME type "application/pdf" with the file
                    // name "output.pdf".
                    Filedownload.save(Files.readAllBytes(file.toPath()), "application/" + ext, "output." + ext);
                } finally {
                    // Runs even when the export or the read fails, so the temporary file is
                    // removed after each click.
                    Files.deleteIfExists(file.toPath());
                }
            });
            pp.appendChild(item);
        });

        toolbar.appendChild(btn);
        // The popup is appended next to the button so it is on the page when the button toggles
        // it.
        toolbar.appendChild(pp);
    }
}
