/*
 * Runs the Docpad toolbar's Import and Export menus from end to end inside a mocked ZK execution.
 * Before each test a mock Execution that records posted events in _posted is made current, along
 * with a SimpleWebApp holding a Configuration; after each test both are cleared. The test finds
 * menu items by button tooltip and label and delivers upload and click events straight to their
 * targets. It then checks the text in the model, in the exported PDF and in the re-imported DOCX.
 * Filedownload.save is stubbed for each click to capture the bytes and check the file name.
 */
package io.obrifen.doc.io.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.api.impl.node.ParagraphNode;
import io.obrifen.doc.api.impl.node.TextNode;
import io.obrifen.doc.io.importer.Importers;
import io.obrifen.doc.ui.Docpad;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.zkoss.util.media.AMedia;
import org.zkoss.util.media.Media;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.UploadEvent;
import org.zkoss.zk.ui.http.SimpleWebApp;
import org.zkoss.zk.ui.impl.AbstractWebApp;
import org.zkoss.zk.ui.sys.ComponentCtrl;
import org.zkoss.zk.ui.sys.ExecutionCtrl;
import org.zkoss.zk.ui.sys.ExecutionsCtrl;
import org.zkoss.zk.ui.sys.WebAppsCtrl;
import org.zkoss.zk.ui.util.Configuration;
import org.zkoss.zul.Filedownload;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Toolbarbutton;

/**
 * The Import and Export buttons that KkdocIOToolManager adds to a Docpad's toolbar, in a
 * mocked ZK execution.
 */
class KkdocIOToolManagerTest {
    /**
     * Filled by the mocked postEvent, so the test can see events that were posted during handling
     * rather than sent.
     */
    private final List<Event> _posted = new ArrayList<>();

    @BeforeEach
    void execution() throws ReflectiveOperationException {
        // The mock also implements ExecutionCtrl, so code that casts the current execution to that
        // interface succeeds.
        Execution execution = mock(Execution.class, withSettings().extraInterfaces(ExecutionCtrl.class));
        when(execution.getDesktop()).thenReturn(mock(Desktop.class));
        doAnswer(i -> _posted.add(i.getArgument(0))).when(execution).postEvent(any(Event.class));
        ExecutionsCtrl.setCurrent(execution);
        SimpleWebApp webApp = new SimpleWebApp();
        // The Configuration goes into AbstractWebApp's private _config field by reflection, so
        // setAccessible is needed first.
        java.lang.reflect.Field config = AbstractWebApp.class.getDeclaredField("_config");
        config.setAccessible(true);
        config.set(webApp, new Configuration());
        WebAppsCtrl.setCurrent(webApp);
    }

    @AfterEach
    void close() {
        // Resetting both currents keeps the mocks of one test out of the next.
        ExecutionsCtrl.setCurrent(null);
        WebAppsCtrl.setCurrent(null);
    }

    /** The menu items of the toolbar button with the tooltip, by label. */
    private static Map<String, Menuitem> menu(Docpad docpad, String tooltip) {
        Map<String, Menuitem> items = new LinkedHashMap<>();
        // The buttons are the children of the Docpad's first child's first child. A matching
        // button's next sibling is taken as its menu, and every child of that menu is cast to
        // Menuitem.
        for (Component c : docpad.getFirstChild().getFirstChild().getChildren())
            if (c instanceof Toolbarbutton && tooltip.equals(((Toolbarbutton) c).getTooltiptext()))
                c.getNextSibling().getChildren().forEach(i -> items.put(((Menuitem) i).getLabel(), (Menuitem) i));
        return items;
    }

    /** Has the target process the event as ZK's event processor does. */
    private static void send(Event event) throws Exception {
        ((ComponentCtrl) event.getTarget()).service(event, null);
    }

    private static byte[] docx(String text) throws Exception {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            doc.createParagraph().createRun().setText(text); // no sectPr: the page keeps the model's size
            doc.write(os);
            return os.toByteArray();
        }
    }

    private static String text(DocumentModel model) {
        // Reads the first text node at path [0,0,0]: first section, first paragraph, first text
        // node.
        return ((TextNode) ((ParagraphNode) model.getRoot().getChild(0).getChild(0)).getChild(0)).getText();
    }

    /** Clicks the menu item and returns the bytes of the file it sends under the name. */
    private byte[] download(Menuitem item, String name) throws Exception {
        // Try-with-resources scopes the static mock, so Filedownload is real again after each
        // click.
        try (MockedStatic<Filedownload> filedownload = mockStatic(Filedownload.class)) {
            // A one-element array lets the lambda store the bytes, since captured locals must be
            // effectively final.
            byte[][] sent = new byte[1][];
            filedownload.when(() -> Filedownload.save(any(byte[].class), anyString(), anyString())).thenAnswer(i -> {
                // The third argument of save is the file name.
                assertEquals(name, i.getArgument(2));
                return sent[0] = i.getArgument(0);
            });
            send(new Event(Events.ON_CLICK, item));
            // Stays null if the click never reached save.
            return sent[0];
        }
    }

    @Test
    void docpadToolbarImportsAndExports() throws Exception {
        Docpad docpad = new Docpad();
        docpad.setToolManager(new KkdocIOToolManager());
        docpad.afterCompose();

        Menuitem importDocx = menu(docpad, "Import").get("DOCX");
        assertEquals("true,accept=.docx", importDocx.getUpload());
        send(new UploadEvent(Events.ON_UPLOAD, importDocx,
                new Media[] {new AMedia("in.docx", "docx", null, docx("Uploaded text"))}));
        assertEquals("Uploaded text", text(docpad.getModel()));
        // The change notice is posted rather than sent, so it appears in _posted.
        assertTrue(_posted.stream().anyMatch(e -> Docpad.ON_DOCPAD_CHANGE.equals(e.getName())));

        Map<String, Menuitem> export = menu(docpad, "Export");
        // LinkedHashMap keeps menu order, so this string checks both the labels and their order.
        assertEquals("[DOCX, PDF]", export.keySet().toString());
        byte[] pdf = download(export.get("PDF"), "output.pdf");
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            assertEquals("Uploaded text", new PDFTextStripper().getText(doc).trim());
        }
        byte[] docx = download(export.get("DOCX"), "output.docx");
        // Completes the round trip: the exported DOCX is parsed again by the default importer.
        assertEquals("Uploaded text", text(Importers.getImporter().imports(new ByteArrayInputStream(docx))));
    }
}
