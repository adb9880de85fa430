/*
 * Builds DOCX input with POI, imports it into the document model and exports the model back to
 * DOCX or PDF. It then checks the results by reloading them with POI or PDFBox. sampleDocx feeds
 * assertSample both directly and after a DOCX round trip; the other tests build small models from
 * the para and list helpers. PDF checks read the extracted text of single pages and count
 * operators in a page's content stream. Every PDF export shares the missing custom font
 * configuration, which is set before any test runs and cleared after all of them.
 */
package io.obrifen.doc.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.api.impl.model.DefaultDocumentModel;
import io.obrifen.doc.api.impl.node.BlockNode;
import io.obrifen.doc.api.impl.node.PageType;
import io.obrifen.doc.api.impl.node.ParagraphNode;
import io.obrifen.doc.api.impl.node.RootNode;
import io.obrifen.doc.api.impl.node.SectionNode;
import io.obrifen.doc.api.impl.node.TableCellNode;
import io.obrifen.doc.api.impl.node.TableNode;
import io.obrifen.doc.api.impl.node.TableRowNode;
import io.obrifen.doc.api.impl.node.TextNode;
import io.obrifen.doc.api.impl.node.style.Color;
import io.obrifen.doc.api.impl.node.style.ParagraphStyle;
import io.obrifen.doc.api.impl.node.style.TableCellStyle;
import io.obrifen.doc.api.impl.node.style.TableStyle;
import io.obrifen.doc.api.impl.node.style.TextStyle;
import io.obrifen.doc.io.exporter.Exporters;
import io.obrifen.doc.io.importer.Importers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.VerticalAlign;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTable.XWPFBorderType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGrid;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;
import org.zkoss.lang.Library;
import org.zkoss.zk.ui.http.SimpleWebApp;
import org.zkoss.zk.ui.sys.WebAppsCtrl;

/**
 * The DOCX/PDF import and export, plus the faults they rest on.
 */
class ImportExportTest {
    /**
     * Same library property as in the custom font test; here it points at a file that no resource
     * lookup provides.
     */
    private static final String FONT_PROPERTY = "io.obrifen.document.pdf.font.custom.ttf";

    /**
     * The PDF exports of this class run with a custom font configuration that names a missing
     * file; custom fonts are read once per JVM, and this class runs in its own.
     */
    @BeforeAll
    static void missingCustomFontConfiguration() {
        // Every resource lookup returns null, so the configured JSON cannot be read and PDF
        // exports have to fall back to the built-in fonts.
        WebAppsCtrl.setCurrent(new SimpleWebApp() {
            @Override
            public InputStream getResourceAsStream(String path) {
                return null;
            }
        });
        Library.setProperty(FONT_PROPERTY, "/missing/fonts.json");
    }

    @AfterAll
    static void reset() {
        WebAppsCtrl.setCurrent(null);
        Library.setProperty(FONT_PROPERTY, null);
    }

    /**
     * A .docx as Word-like tools write it: section 1 holds a styled paragraph and ends with a
     * paragraph-level sectPr; section 2 has a header, a footer and a 2x3 table whose first cell
     * spans two columns, whose last column is merged over both rows, with blue table borders.
     */
    static byte[] sampleDocx() throws IOException {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            XWPFParagraph p = doc.createParagraph();
            p.setAlignment(ParagraphAlignment.CENTER);
            p.setIndentationLeft(720); // 48 px = indent 2
            p.setSpacingBetween(1.5);  // line 360 = 1.5 lines of 12 pt
            run(p, "Bold ").setBold(true);
            // The flag loop in assertSample then checks that this explicit off value is read as
            // not italic.
            p.getRuns().get(0).setItalic(false); // POI writes on/off values as "on" and "off"
            run(p, "Italic ").setItalic(true);
            run(p, "Under ").setUnderline(UnderlinePatterns.SINGLE);
            run(p, "Strike ").setStrikeThrough(true);
            run(p, "Sub").setSubscript(VerticalAlign.SUBSCRIPT);
            run(p, "Sup ").setSubscript(VerticalAlign.SUPERSCRIPT);
            run(p, "Red ").setColor("FF0000");
            // A named Word highlight colour; assertSample expects it back as a #FFFF00 background.
            run(p, "Mark ").setTextHighlightColor("yellow");
            XWPFRun font = run(p, "Arial14");
            font.setFontFamily("Arial");
            // 14 pt; the model stores it in px as 14 * 4 / 3, about 18.67, which assertSample
            // checks.
            font.setFontSize(14);
            // A paragraph-level sectPr closes section 1 after this paragraph, so the import yields
            // two sections.
            page(p.getCTP().getPPr().addNewSectPr());
            run(doc.createParagraph(), "Second section");

            // Header and footer are created at document level; the sample expects them only on
            // section 2, whose properties the body-level sectPr holds.
            doc.createHeader(HeaderFooterType.DEFAULT).createParagraph().createRun().setText("Head");
            doc.createFooter(HeaderFooterType.DEFAULT).createParagraph().createRun().setText("Foot");
            // Built as a full 2x3 grid first; the span, removal and merges below reshape it into
            // four visible cells.
            XWPFTable t = doc.createTable(2, 3);
            // Three 2000-twip grid columns, which assertSample expects back as three column sizes.
            CTTblGrid grid = t.getCTTbl().addNewTblGrid();
            for (int i = 0; i < 3; i++)
                grid.addNewGridCol().setW(BigInteger.valueOf(2000));
            // The null slot is the cell removed once A spans two columns; the empty string fills
            // the slot covered by C's vertical merge.
            String[][] texts = {{"A", null, "C"}, {"D", "E", ""}};
            for (int r = 0; r < 2; r++)
                for (int c = 0; c < 3; c++)
                    if (texts[r][c] != null)
                        t.getRow(r).getCell(c).setText(texts[r][c]);
            XWPFTableCell a = t.getRow(0).getCell(0);
            a.getCTTc().addNewTcPr().addNewGridSpan().setVal(BigInteger.valueOf(2));
            // After this removal C sits at index 1 of row 0, which is why the restart merge goes
            // there while the continue merge stays at index 2 of row 1.
            t.getRow(0).removeCell(1);
            t.getRow(0).getCell(1).getCTTc().addNewTcPr().addNewVMerge().setVal(STMerge.RESTART);
            t.getRow(1).getCell(2).getCTTc().addNewTcPr().addNewVMerge().setVal(STMerge.CONTINUE);
            // Size 8 is in eighths of a point, a one-point line; all six border kinds are set so
            // every cell edge is blue.
            t.setTopBorder(XWPFBorderType.SINGLE, 8, 0, "0000FF");
            t.setBottomBorder(XWPFBorderType.SINGLE, 8, 0, "0000FF");
            t.setLeftBorder(XWPFBorderType.SINGLE, 8, 0, "0000FF");
            t.setRightBorder(XWPFBorderType.SINGLE, 8, 0, "0000FF");
            t.setInsideHBorder(XWPFBorderType.SINGLE, 8, 0, "0000FF");
            t.setInsideVBorder(XWPFBorderType.SINGLE, 8, 0, "0000FF");
            // The body-level sectPr gives the last section, section 2, the same letter page as
            // section 1.
            page(doc.getDocument().getBody().getSectPr());
            doc.write(os);
            return os.toByteArray();
        }
    }

    private static XWPFRun run(XWPFParagraph p, String text) {
        XWPFRun r = p.createRun();
        r.setText(text);
        return r;
    }

    /** US letter, one-inch margins. */
    private static void page(CTSectPr sectPr) {
        // In twips, 12240 wide is 8.5 in, or 21.59 cm, and each 1440 margin is one inch, or 2.54
        // cm; assertSample checks both values.
        sectPr.addNewPgSz().setW(BigInteger.valueOf(12240));
        sectPr.getPgSz().setH(BigInteger.valueOf(15840));
        sectPr.addNewPgMar().setTop(BigInteger.valueOf(1440));
        sectPr.getPgMar().setBottom(BigInteger.valueOf(1440));
        sectPr.getPgMar().setLeft(BigInteger.valueOf(1440));
        sectPr.getPgMar().setRight(BigInteger.valueOf(1440));
    }

    /**
     * Runs the importer over an in-memory stream; every test that reads a .docx goes through here.
     */
    static DocumentModel importDocx(byte[] docx) throws IOException {
        return Importers.getImporter().imports(new ByteArrayInputStream(docx));
    }

    /**
     * Exports into memory and returns the bytes, which the tests reload with POI, PDFBox or
     * importDocx.
     */
    static byte[] export(DocumentModel model, Exporters.Type type) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Exporters.getExporter(type).export(model, os);
        return os.toByteArray();
    }

    /**
     * Joins a paragraph's text nodes; the casts fail the test if the block is not a paragraph made
     * only of text nodes.
     */
    private static String text(BlockNode<?, ?> block) {
        return ((ParagraphNode) block).getChildren().stream().map(n -> ((TextNode) n).getText()).collect(Collectors.joining());
    }

    /**
     * Style of the first text node whose text matches exactly, trailing spaces included;
     * orElseThrow fails the test when no node has that text.
     */
    private static TextStyle style(ParagraphNode p, String text) {
        return p.getChildren().stream().map(TextNode.class::cast).filter(n -> n.getText().equals(text))
                .findFirst().orElseThrow().getStyle();
    }

    /** What the import reads from the sample, checked again after a DOCX round trip. */
    private static void assertSample(DocumentModel model) {
        RootNode root = model.getRoot();
        // Two sections, because the paragraph-level sectPr splits the body.
        assertEquals(2, root.getChildCount());
        SectionNode s1 = root.getChild(0), s2 = root.getChild(1);
        assertEquals(21.59, s1.getStyle().getPageWidth(), 0.01);
        assertEquals(2.54, s2.getStyle().getMarginLeft(), 0.01);

        ParagraphNode p = (ParagraphNode) s1.getChild(0);
        assertEquals(ParagraphStyle.Align.CENTER, p.getStyle().getAlign());
        // The 720-twip indent, 48 px, counts as indent level 2.
        assertEquals(2, p.getStyle().getIndent());
        assertEquals(1.5, p.getStyle().getLineHeight(), 1e-9);
        assertEquals("Bold Italic Under Strike SubSup Red Mark Arial14", text(p));
        List<Function<TextStyle, Object>> flags = List.of(TextStyle::isBold, TextStyle::isItalic,
                TextStyle::isUnderline, TextStyle::isStrikethrough, TextStyle::isSubscript, TextStyle::isSuperscript);
        String[] flagged = {"Bold ", "Italic ", "Under ", "Strike ", "Sub", "Sup "};
        // Each flag must be true only on its own run: flag i is checked against all six runs, so
        // isBold must be false on "Italic " and true only on "Bold "; the message names the run
        // and the flag index.
        for (int i = 0; i < flags.size(); i++)
            for (String t : flagged)
                assertEquals(t.equals(flagged[i]), flags.get(i).apply(style(p, t)), t + i);
        assertEquals(Color.decode("#FF0000"), style(p, "Red ").getColor());
        assertEquals(Color.decode("#FFFF00"), style(p, "Mark ").getBackgroundColor());
        assertNull(style(p, "Red ").getBackgroundColor());
        assertEquals("Arial", style(p, "Arial14").getFontFamily());
        assertEquals(14 * 4 / 3d, style(p, "Arial14").getFontSize(), 0.01);

        // Section 1 has no header; only section 2 carries the header and footer.
        assertNull(s1.getHeader(PageType.DEFAULT));
        assertEquals("Head", text(s2.getHeader(PageType.DEFAULT).getChild(0)));
        assertEquals("Foot", text(s2.getFooter(PageType.DEFAULT).getChild(0)));
        assertEquals("Second section", text(s2.getChild(0)));
        TableNode table = (TableNode) s2.getChild(1);
        assertEquals(3, table.getStyle().getColSizes().length);
        List<TableRowNode> rows = table.getChildren();
        // Row 0 has two cells, A spanning two columns and C spanning both rows.
        TableCellStyle a = rows.get(0).getChild(0).getStyle(), c = rows.get(0).getChild(1).getStyle();
        assertEquals("A", text(rows.get(0).getChild(0).getChild(0)));
        assertEquals(2, a.getColSpan());
        assertEquals(2, c.getRowSpan());
        // Row 1 holds only D and E; C's merge covers the third slot, so no empty third cell is
        // imported.
        assertEquals("[D, E]", rows.get(1).getChildren().stream().map(x -> text(x.getChild(0))).collect(Collectors.toList()).toString());
        // The blue table-level borders reach the cell as its own top border.
        TableCellStyle.Border top = a.getBorders().getTop();
        assertEquals(Color.decode("#0000FF"), top.getColor());
        assertEquals(TableCellStyle.Border.Style.SOLID, top.getStyle());
    }

    @Test
    void importDocxIntoTheModel() throws IOException {
        assertSample(importDocx(sampleDocx()));
    }

    @Test
    void exportToDocxKeepsTextStylesSectionsAndTable() throws IOException {
        // The DOCX export is re-imported and must give the same model; the raw XML is then checked
        // for gridSpan, vMerge and bold.
        byte[] docx = export(importDocx(sampleDocx()), Exporters.Type.DOCX);
        assertSample(importDocx(docx));
        try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(docx))) {
            XWPFTable t = doc.getTables().get(0);
            assertEquals(BigInteger.valueOf(2), t.getRow(0).getCell(0).getCTTc().getTcPr().getGridSpan().getVal());
            assertEquals(STMerge.RESTART, t.getRow(0).getCell(1).getCTTc().getTcPr().getVMerge().getVal());
            assertTrue(doc.getParagraphs().get(0).getRuns().get(0).isBold());
        }
    }

    @Test
    void exportToPdf() throws IOException {
        DocumentModel model = importDocx(sampleDocx());
        SectionNode s1 = model.getRoot().getChild(0);
        // Together with the styled paragraph these lines overflow page 1, and section 2 begins on
        // its own page, which makes three pages.
        for (int i = 0; i < 60; i++) // more than the 54 lines of a letter page
            s1.addChild(para("Line " + i));
        try (PDDocument pdf = Loader.loadPDF(export(model, Exporters.Type.PDF))) {
            assertEquals(3, pdf.getNumberOfPages());
            String page1 = text(pdf, 1), page2 = text(pdf, 2), page3 = text(pdf, 3);
            assertTrue(page1.startsWith("Bold Italic Under Strike SubSup Red Mark Arial14\nLine 0\n"), page1);
            assertTrue(page2.contains("Line 59") && !page1.contains("Line 59"), page2);
            assertEquals("Head\nSecond section\nA C\nD E\nFoot", page3.trim());
            // Page 2 holds only paragraphs, so nothing is stroked there.
            assertEquals(0, strokes(pdf, 2));
            assertEquals(16, strokes(pdf, 3), "four borders of each of the four table cells");
        }
    }

    private static String text(PDDocument pdf, int page) throws IOException {
        PDFTextStripper stripper = new PDFTextStripper();
        stripper.setSortByPosition(page == 3); // top to bottom; sub/superscripts would split page 1
        // The start and end page numbers are 1-based and limit extraction to one page.
        stripper.setStartPage(page);
        stripper.setEndPage(page);
        return stripper.getText(pdf).replace("\r", "");
    }

    /**
     * Counts the S operator, which strokes the current path, in the page's content stream; page
     * numbers are 1-based, hence page - 1.
     */
    private static int strokes(PDDocument pdf, int page) throws IOException {
        int n = 0;
        for (Object token : new PDFStreamParser(pdf.getPage(page - 1)).parse())
            if (token instanceof Operator && "S".equals(((Operator) token).getName()))
                n++;
        return n;
    }

    /** Text styled in the editor, with no DOCX properties imported behind it, keeps its style in a .docx. */
    @Test
    void editorTextStyleReachesDocx() throws IOException {
        // Every attribute is set so the equality check covers each one; 16 px is 12 pt.
        TextStyle style = new TextStyle.Builder().setBold(true).setItalic(true).setUnderline(true).setStrikethrough(true)
                .setSuperscript(true).setColor(Color.decode("#FF0000")).setBackgroundColor(Color.decode("#FFFF00"))
                .setFontFamily("Arial").setFontSize(16).build();
        DocumentModel model = new DefaultDocumentModel(new RootNode(list(new SectionNode(list(new ParagraphNode(list(new TextNode(style, "Styled"))))))));
        // Export and re-import; the written paragraph is the first child of the first section.
        ParagraphNode back = (ParagraphNode) importDocx(export(model, Exporters.Type.DOCX)).getRoot().getChild(0).getChild(0);
        // TextStyle equality requires the round trip to keep every attribute, not only those
        // checked elsewhere.
        assertEquals(style, style(back, "Styled"));
    }

    /**
     * A table inside a table cell, cell borders without colour and a column narrower than one
     * glyph: DOCX export keeps the nested table, PDF export finishes and keeps the text.
     */
    @Test
    void nestedTableColourlessBordersAndNarrowColumnExport() throws IOException {
        // Width 1, solid, and no colour.
        TableCellStyle.Border plain = new TableCellStyle.Border(1, TableCellStyle.Border.Style.SOLID, null);
        TableCellNode inner = new TableCellNode(new TableCellStyle.Builder().setTopBorder(plain).setLeftBorder(plain).build(),
                list(para("WWW")));
        TableNode innerTable = new TableNode(list(new TableRowNode(list(inner))));
        // A column width of 2 is narrower than one W glyph.
        innerTable.setStyle(new TableStyle.Builder().setColSizes(new double[] {2}).build());
        TableNode outerTable = new TableNode(list(new TableRowNode(list(new TableCellNode(list(para("Outer"), innerTable))))));
        outerTable.setStyle(new TableStyle.Builder().setColSizes(new double[] {300}).build());
        DocumentModel model = new DefaultDocumentModel(new RootNode(list(new SectionNode(list(outerTable, para("End"))))));

        DocumentModel back = importDocx(export(model, Exporters.Type.DOCX));
        TableCellNode cell = ((TableNode) back.getRoot().getChild(0).getChild(0)).getChild(0).getChild(0);
        TableNode nested = (TableNode) cell.getChild(1);
        assertEquals("WWW", text(nested.getChild(0).getChild(0).getChild(0)));
        // After the round trip the colourless border has a colour.
        assertNotNull(nested.getChild(0).getChild(0).getStyle().getBorders().getTop().getColor());

        // Fails if the PDF export takes longer than 20 seconds; the preemptive form runs the
        // export in another thread and aborts it instead of waiting.
        byte[] pdfBytes = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> export(model, Exporters.Type.PDF));
        try (PDDocument pdf = Loader.loadPDF(pdfBytes)) {
            // Whitespace is removed because the narrow column may wrap the letters over lines;
            // only their order is compared.
            String text = new PDFTextStripper().getText(pdf).replaceAll("\\s", "");
            assertEquals("OuterWWWEnd", text);
        }
    }

    /**
     * A table longer than a page starts on the current page and goes on, row by row, on the next;
     * a row with fewer cells than columns (as Word's gridAfter leaves it) keeps its last slot empty.
     */
    @Test
    void pdfTableLongerThanAPageGoesOnRowByRow() throws IOException {
        List<TableRowNode> rows = new ArrayList<>();
        // 39 rows have two cells and the last has only one, a row that ends before the grid's last
        // column.
        for (int i = 0; i < 40; i++)
            rows.add(new TableRowNode(i < 39 ? list(new TableCellNode(list(para("Row " + i))), new TableCellNode(list(para(""))))
                    : list(new TableCellNode(list(para("Row " + i))))));
        TableNode table = new TableNode(rows);
        // Two 150-wide columns, so the last row's second slot stays empty.
        table.setStyle(new TableStyle.Builder().setColSizes(new double[] {150, 150}).build());
        DocumentModel model = new DefaultDocumentModel(new RootNode(list(new SectionNode(list(para("Intro"), table)))));
        try (PDDocument pdf = Loader.loadPDF(export(model, Exporters.Type.PDF))) {
            // Intro and 40 rows do not fit on one page, and the table spans exactly two.
            assertEquals(2, pdf.getNumberOfPages());
            String page1 = text(pdf, 1), page2 = text(pdf, 2);
            // Row 0 follows Intro on page 1, so the table does not move to a fresh page.
            assertTrue(page1.startsWith("Intro\nRow 0\n") && !page1.contains("Row 39"), page1);
            assertTrue(page2.trim().endsWith("Row 39") && !page2.contains("Row 0\n"), page2);
        }
    }

    /** A row grows to hold a cell whose text wraps onto several lines, so nothing overlaps. */
    @Test
    void pdfTableRowGrowsWithItsContent() throws IOException {
        // An 80-wide column forces the first paragraph to wrap over several lines.
        TableNode table = new TableNode(list(new TableRowNode(list(new TableCellNode(list(para("one two three four five six"), para("End of cell")))))));
        table.setStyle(new TableStyle.Builder().setColSizes(new double[] {80}).build());
        DocumentModel model = new DefaultDocumentModel(new RootNode(list(new SectionNode(list(table, para("After"))))));
        try (PDDocument pdf = Loader.loadPDF(export(model, Exporters.Type.PDF))) {
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setSortByPosition(true);
            // Sorted by position, After must follow End of cell, which holds only if the row is
            // tall enough for the wrapped text.
            assertTrue(stripper.getText(pdf).trim().endsWith("End of cell\nAfter"), stripper.getText(pdf));
        }
    }

    /**
     * A missing custom font configuration leaves the built-in fonts; a word wider than a line keeps
     * all its letters when a later text node follows; trailing spaces do not move right-aligned text.
     */
    @Test
    void pdfMissingFontConfigurationLongWordAndTrailingSpaces() throws IOException {
        // 100 capital W's, wider than a text line, followed by a separate text node.
        String word = "W".repeat(100);
        ParagraphStyle right = new ParagraphStyle.Builder().setAlign(ParagraphStyle.Align.RIGHT).build();
        DocumentModel model = new DefaultDocumentModel(new RootNode(list(new SectionNode(list(
                new ParagraphNode(list(new TextNode(word), new TextNode(" end"))),
                new ParagraphNode(right, list(new TextNode("A"))), new ParagraphNode(right, list(new TextNode("A     "))))))));
        try (PDDocument pdf = Loader.loadPDF(export(model, Exporters.Type.PDF))) {
            // The split of the long word loses no letters, and both right-aligned A's are drawn.
            assertEquals(word + "endAA", new PDFTextStripper().getText(pdf).replaceAll("\\s", ""));
            List<Float> xs = new ArrayList<>(); // x of each run drawn, the two A's last but five and last but six
            List<Object> tokens = new PDFStreamParser(pdf.getPage(0)).parse();
            // Td takes x and y operands, so the x value sits two tokens before each Td.
            for (int i = 2; i < tokens.size(); i++)
                if (tokens.get(i) instanceof Operator && "Td".equals(((Operator) tokens.get(i)).getName()))
                    xs.add(((COSNumber) tokens.get(i - 2)).floatValue());
            // The A with five trailing spaces must start at the same x as the plain A, so trailing
            // spaces do not count in right alignment.
            assertEquals(xs.get(xs.size() - 7), xs.get(xs.size() - 6), 0.01);
        }
    }

    /** Imported single line spacing, a run border and a table's cell spacing are written back to a .docx. */
    @Test
    void importedSpacingRunBorderAndCellSpacingReachDocx() throws IOException {
        byte[] docx;
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            XWPFParagraph p = doc.createParagraph();
            p.setSpacingBetween(1); // line 240: line height 1 for 12 pt text
            // A double border set directly on the run properties.
            run(p, "Boxed").getCTR().addNewRPr().addNewBdr().setVal(STBorder.DOUBLE);
            XWPFTable t = doc.createTable();
            t.getCTTbl().addNewTblGrid().addNewGridCol().setW(BigInteger.valueOf(2000));
            // Cell spacing of 100 set on the table properties.
            t.getCTTbl().getTblPr().addNewTblCellSpacing().setW(BigInteger.valueOf(100));
            doc.write(os);
            docx = os.toByteArray();
        }
        // Import, then export; the new XML must still hold all three values.
        try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(export(importDocx(docx), Exporters.Type.DOCX)))) {
            XWPFParagraph p = doc.getParagraphs().get(0);
            assertEquals(BigInteger.valueOf(240), p.getCTP().getPPr().getSpacing().getLine());
            assertEquals(STBorder.DOUBLE, p.getRuns().get(0).getCTR().getRPr().getBdrArray(0).getVal());
            assertEquals(BigInteger.valueOf(100), doc.getTables().get(0).getCTTbl().getTblPr().getTblCellSpacing().getW());
        }
    }

    /** A table without a grid (as POI writes it) and without tblPr is imported, and exported again. */
    @Test
    void tableWithoutGridOrPropertiesRoundTrips() throws IOException {
        byte[] docx;
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            XWPFTable t = doc.createTable(1, 2);
            // Removing tblPr from the DOM leaves the table with neither a grid nor table
            // properties.
            t.getCTTbl().getDomNode().removeChild(t.getCTTbl().getTblPr().getDomNode());
            t.getRow(0).getCell(0).setText("A");
            // A cell-level top border gives the import border data to read even without table
            // properties.
            t.getRow(0).getCell(0).getCTTc().addNewTcPr().addNewTcBorders().addNewTop().setVal(STBorder.SINGLE);
            t.getRow(0).getCell(1).setText("B");
            doc.write(os);
            docx = os.toByteArray();
        }
        // The first pass imports the POI file and the second imports the first pass's export, so
        // both kinds of input are checked; the final export only has to succeed.
        for (int i = 0; i < 2; i++) {
            DocumentModel model = importDocx(docx);
            TableRowNode row = ((TableNode) model.getRoot().getChild(0).getChild(0)).getChild(0);
            assertEquals("[A, B]", row.getChildren().stream().map(x -> text(x.getChild(0))).collect(Collectors.toList()).toString());
            docx = export(model, Exporters.Type.DOCX);
        }
    }

    private static ParagraphNode para(String text) {
        return new ParagraphNode(list(new TextNode(text)));
    }

    @SafeVarargs
    private static <T> List<T> list(T... items) {
        return new ArrayList<>(List.of(items));
    }
}
