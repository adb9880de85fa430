/*
 * Adds an export button to a docpad toolbar with a popup menu of one entry per exporter type.
 * Choosing an entry exports the docpad's current model into a temporary file with that type's
 * exporter, sends the bytes to the browser as a download, then deletes the file.
 */
package io.obrifen.doc.io.tool;

import io.obrifen.doc.io.exporter.Exporters;
import io.obrifen.doc.ui.Docpad;
import io.obrifen.doc.ui.tool.ToolInserter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.zkoss.zul.Filedownload;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Toolbarbutton;

/**
 * ExporterInserter is responsible for creating the export button
 */
public class ExporterInserter implements ToolInserter {

    @Override
    public void insertTool(Docpad docpad, Toolbar toolbar) {
        Toolbarbutton btn = new Toolbarbutton();
        btn.setIconSclass("z-icon-solid z-icon-file-export");
        btn.setTooltiptext("Export");

        Menupopup pp = new Menupopup();
        btn.setPopupAttributes(pp, "after_start", null, null, "toggle");

        Arrays.stream(Exporters.Type.values()).forEach(v -> {
            Menuitem item = new Menuitem(v.toString());
            item.addEventListener("onClick", e -> {
                // The lowercased type name is used as file extension, MIME subtype and download
                // name; a type named Abc gives abc, application/abc and output.abc.
                String ext = v.toString().toLowerCase();
                File file = File.createTempFile("output", "." + ext);
                try {
                    Exporters.getExporter(v).export(docpad.getModel(), file);
                    Filedownload.save(Files.readAllBytes(file.toPath()), "application/" + ext, "output." + ext);
                } finally {
                    // Runs even when exporting or reading the file throws, so the temporary file
                    // does not outlive the click.
                    file.delete();
                }
            });

            pp.appendChild(item);
        });

        toolbar.appendChild(btn);
        toolbar.appendChild(pp);
    }
}
