/*
 * Checks that a TTF font named in a JSON list is embedded in a PDF export, while a built-in font
 * is not. The library property locates that list through the current web app. The test installs a
 * web app that serves the list and PDFBox's bundled fonts, then sets the property. It exports two
 * paragraphs in two fonts and reloads the PDF to inspect its text and the first page's font
 * resources. reset clears both the web app and the property afterwards.
 */
package io.obrifen.doc.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.api.impl.model.DefaultDocumentModel;
import io.obrifen.doc.api.impl.node.ParagraphNode;
import io.obrifen.doc.api.impl.node.RootNode;
import io.obrifen.doc.api.impl.node.SectionNode;
import io.obrifen.doc.api.impl.node.TextNode;
import io.obrifen.doc.api.impl.node.style.TextStyle;
import io.obrifen.doc.io.exporter.Exporters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.zkoss.lang.Library;
import org.zkoss.zk.ui.http.SimpleWebApp;
import org.zkoss.zk.ui.sys.WebAppsCtrl;

/**
 * Custom TTF fonts named by the library property. Custom fonts are read once per JVM, so
 * this class runs in its own JVM (the module's surefire does not reuse forks).
 */
class CustomFontTest {
    /**
     * Library property giving the resource path of the JSON font list; set before the export and
     * cleared again in reset.
     */
    private static final String PROPERTY = "io.obrifen.document.pdf.font.custom.ttf";
    /** The JSON list sits beside the TTF that PDFBox's jar holds, so the font path is relative. */
    private static final String JSON = "/org/apache/pdfbox/resources/ttf/fonts.json";

    @AfterAll
    static void reset() {
        // Clears the web app and the property so no later code in this JVM sees the custom font
        // list.
        WebAppsCtrl.setCurrent(null);
        Library.setProperty(PROPERTY, null);
    }

    @Test
    void paragraphInACustomFontIsDrawnWithIt() throws Exception {
        // the web app whose resources the font loader reads
        WebAppsCtrl.setCurrent(new SimpleWebApp() {
            @Override
            public InputStream getResourceAsStream(String path) {
                // Serves the one-entry JSON list for its own path and any other path from PDFBox's
                // jar, so the LiberationSans-Regular.ttf that the list names can be read from the
                // same resources folder.
                return JSON.equals(path) ? new ByteArrayInputStream(
                        "[{\"name\":\"Liberation Sans\",\"regular\":\"LiberationSans-Regular.ttf\"}]".getBytes(StandardCharsets.UTF_8))
                        : PDDocument.class.getResourceAsStream(path);
            }
        });
        // The web app is set first, and both are in place before the first export, since custom
        // fonts are read only once per JVM.
        Library.setProperty(PROPERTY, JSON);

        // Only the first paragraph names the listed family; Helvetica stays a built-in PDF font,
        // so the page should hold one embedded and one non-embedded font.
        TextStyle liberation = new TextStyle.Builder().setFontFamily("Liberation Sans").build();
        TextStyle helvetica = new TextStyle.Builder().setFontFamily("Helvetica").build();
        DocumentModel model = new DefaultDocumentModel(new RootNode(new ArrayList<>(List.of(new SectionNode(new ArrayList<>(List.of(
                new ParagraphNode(new ArrayList<>(List.of(new TextNode(liberation, "Custom font")))),
                new ParagraphNode(new ArrayList<>(List.of(new TextNode(helvetica, "Built-in font")))))))))));
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Exporters.getExporter(Exporters.Type.PDF).export(model, os);

        try (PDDocument pdf = Loader.loadPDF(os.toByteArray())) {
            // PDFTextStripper ends lines with the platform separator, so carriage returns are
            // dropped and the text trimmed before the two paragraphs are compared as two lines.
            assertEquals("Custom font\nBuilt-in font", new PDFTextStripper().getText(pdf).trim().replace("\r", ""));
            PDResources resources = pdf.getPage(0).getResources();
            Map<String, Boolean> fonts = new TreeMap<>();
            for (COSName name : resources.getFontNames()) {
                PDFont font = resources.getFont(name);
                // An embedded subset's name carries six capitals and a plus sign, e.g.
                // ABCDEF+LiberationSans; stripping that tag lets the assertion name the font, and
                // the TreeMap sorts the keys so toString is stable.
                fonts.put(font.getName().replaceFirst("^[A-Z]{6}\\+", ""), font.isEmbedded());
            }
            assertEquals("{Helvetica=false, LiberationSans=true}", fonts.toString()); // name=embedded
        }
    }
}
