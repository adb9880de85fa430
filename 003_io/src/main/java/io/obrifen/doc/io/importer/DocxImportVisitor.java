/*
 * Converts a DOCX stream, parsed by Apache POI, into the platform's document tree of sections,
 * headers, footers, paragraphs, text runs and tables. The schema wrappers dispatch back into the
 * visit methods, which build each node from its children upward and then pass it to a nested
 * converter for styling. Each converter walks the child elements of the matching properties
 * element and runs a handler looked up by local name; handlers feed a style builder or keep raw
 * values as server-only attributes. Preprocess steps must run before children are visited, because
 * they store temp data on schema objects that later handlers read.
 */
package io.obrifen.doc.io.importer;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.api.DocumentNode;
import io.obrifen.doc.api.impl.model.DefaultDocumentModel;
import io.obrifen.doc.api.impl.node.BlockNode;
import io.obrifen.doc.api.impl.node.FooterNode;
import io.obrifen.doc.api.impl.node.HeaderNode;
import io.obrifen.doc.api.impl.node.InlineNode;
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
import io.obrifen.doc.api.impl.node.style.SectionStyle;
import io.obrifen.doc.api.impl.node.style.TableCellStyle;
import io.obrifen.doc.api.impl.node.style.TableRowStyle;
import io.obrifen.doc.api.impl.node.style.TableStyle;
import io.obrifen.doc.api.impl.node.style.TextStyle;
import io.obrifen.doc.io.schema.docx.AbstractBodyElement;
import io.obrifen.doc.io.schema.docx.DOCXBorder;
import io.obrifen.doc.io.schema.docx.DOCXDocument;
import io.obrifen.doc.io.schema.docx.DOCXFtr;
import io.obrifen.doc.io.schema.docx.DOCXHdr;
import io.obrifen.doc.io.schema.docx.DOCXP;
import io.obrifen.doc.io.schema.docx.DOCXPPr;
import io.obrifen.doc.io.schema.docx.DOCXParaRPr;
import io.obrifen.doc.io.schema.docx.DOCXR;
import io.obrifen.doc.io.schema.docx.DOCXRPr;
import io.obrifen.doc.io.schema.docx.DOCXSectPr;
import io.obrifen.doc.io.schema.docx.DOCXTbl;
import io.obrifen.doc.io.schema.docx.DOCXTblPr;
import io.obrifen.doc.io.schema.docx.DOCXTc;
import io.obrifen.doc.io.schema.docx.DOCXTcBorders;
import io.obrifen.doc.io.schema.docx.DOCXTcPr;
import io.obrifen.doc.io.schema.docx.DOCXTr;
import io.obrifen.doc.io.schema.docx.DOCXTrPr;
import io.obrifen.doc.io.schema.docx.IDOCXRPr;
import io.obrifen.doc.io.schema.docx.IDOCXRPrHolder;
import io.obrifen.doc.io.schema.docx.IDOCXVisitor;
import io.obrifen.doc.io.schema.docx.utils.DataConvertUtil;
import io.obrifen.doc.io.schema.utils.UnitUtil;
import io.obrifen.doc.io.schema.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STVerticalAlignRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHeight;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTInd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSpacing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTUnderline;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTVMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STSectionMark;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STUnderline;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts both as the public importer and as the visitor that the schema wrappers call back through
 * accept. It has no instance fields: every value that must pass between a preprocess step and a
 * later converter is stored as temp data on the schema object itself, keyed by TDKey, so one
 * visitor can walk headers, footers and nested tables with the same dispatch.
 */
class DocxImportVisitor implements Importable, IDOCXVisitor {
    /**
     * Passed to Util.isTypeSupported by the unit-converting handlers, so a property whose value is
     * not of the expected Java type is logged and skipped instead of aborting the import.
     */
    private static final Logger log = LoggerFactory.getLogger(DocxImportVisitor.class);

    /**
     * Reads the whole stream into an XWPFDocument, so any IOException from POI's parsing reaches
     * the caller unchanged. The cast to RootNode holds because accept on a DOCXDocument dispatches
     * to visit(DOCXDocument), which always returns a RootNode.
     */
    @Override
    public DocumentModel imports(InputStream is) throws IOException {
        XWPFDocument docx = new XWPFDocument(is);
        RootNode root = (RootNode) new DOCXDocument(docx).accept(this);
        return new DefaultDocumentModel(root);
    }

    /**
     * Builds the root in three ordered steps: split the body into sections, convert each section's
     * content and then its page setup and headers and footers, and finally attach document-wide
     * settings. Sections are added to the root in the order preprocess returns them, which is
     * top-to-bottom document order.
     */
    @Override
    public RootNode visit(DOCXDocument document) {
        List<DOCXSectPr> sectPrs = DocumentConverter.preprocess(document);
        RootNode rootNode = new RootNode();
        for (DOCXSectPr sectPr : sectPrs) { // recurse for every section
            // Body content is converted before the section style, so the SectionNode already has
            // its children when SectionConverter adds page size, margins, headers and footers. The
            // converter receives this visitor so header and footer parts go through the same visit
            // methods as the body.
            SectionNode sectionNode = new SectionNode(visitContainerNodes(sectPr.getBodyElements()));
            SectionConverter.convert(sectPr, sectionNode, document, this);
            rootNode.addChild(sectionNode);
        }
        // Runs only after every section exists; it adds just the evenAndOddHeaders setting as a
        // server-only attribute on the root.
        DocumentConverter.convert(document, rootNode);
        return rootNode;
    }

    /**
     * Headers and footers reuse visitContainerNodes, so they may hold paragraphs and tables but
     * nothing else, exactly like a section body or a table cell.
     */
    @Override
    public HeaderNode visit(DOCXHdr header) {
        return new HeaderNode(visitContainerNodes(header.getBodyElements()));
    }

    @Override
    public FooterNode visit(DOCXFtr footer) {
        return new FooterNode(visitContainerNodes(footer.getBodyElements()));
    }

    /**
     * The order of steps matters: preprocess stores the smallest font size of the paragraph as
     * temp data, and convertSpacing, reached through ParagraphConverter.convert, reads it to turn
     * line spacing into a line height. Runs are visited in between, each producing one TextNode.
     */
    @Override
    public ParagraphNode visit(DOCXP paragraph) {
        ParagraphConverter.preprocess(paragraph);
        List<InlineNode<?>> nodes = paragraph.getRuns().stream().map(run -> (InlineNode<?>) run.accept(this)).collect(Collectors.toList());
        // A paragraph with no runs would otherwise produce a ParagraphNode with no inline
        // children. Instead it gets one empty TextNode styled from the paragraph mark's run
        // properties (pPr/rPr), so an empty line still carries the mark's font, size and colour.
        if (nodes.isEmpty()) {
            TextNode spanNode = new TextNode("");
            RunConverter.convert(paragraph, spanNode);
            nodes.add(spanNode);
        }
        ParagraphNode blockNode = new ParagraphNode(nodes);
        ParagraphConverter.convert(paragraph, blockNode);
        return blockNode;
    }

    /**
     * Rebuilds the run's visible text by walking the raw XML children of the run in document
     * order, so text and tabs come out interleaved exactly as written.
     */
    @Override
    public TextNode visit(DOCXR run) {
        StringBuilder sb = new StringBuilder();
        // i indexes every DOM child, while j counts only the t elements, because run.getText takes
        // the index of a text element, not of a DOM child. Example: children t, tab, t give
        // getText(0), then a tab character, then getText(1). Any other child element adds nothing
        // to the string.
        NodeList childNodes = run.getCT().getDomNode().getChildNodes();
        for (int i = 0, j = 0, n = childNodes.getLength(); i < n; i++) {
            Node childNode = childNodes.item(i);
            String localName = childNode.getLocalName();
            if ("t".equals(localName)) {
                sb.append(run.getText(j++));
            } else if ("tab".equals(localName)){
                sb.append('\t');
            }
        }
        TextNode spanNode = new TextNode(sb.toString());
        // A run without its own rPr is styled from its parent paragraph, which RunConverter
        // resolves to the paragraph mark's rPr. Passing anything that is neither a DOCXP nor a
        // DOCXR would make RunConverter throw.
        RunConverter.convert(run.isSetRPr() ? run : run.getParent(), spanNode);
        return spanNode;
    }

    /**
     * preprocess must run before getTableRows is read here: it removes the cells that continue a
     * vertical merge from their rows and records row spans and edge flags as temp data, so the
     * rows visited below already contain only the cells that should become TableCellNodes.
     */
    @Override
    public TableNode visit(DOCXTbl table) {
        TableConverter.preprocess(table);
        List<TableRowNode> nodes = new ArrayList<>();
        List<DOCXTr> rows = table.getTableRows();
        for (DOCXTr row : rows) {
            nodes.add((TableRowNode) row.accept(this));
        }
        TableNode tableNode = new TableNode(nodes);
        // Table style is applied after all rows and cells are converted, and the column widths
        // come from the table grid, not from the cells.
        TableConverter.convert(table, tableNode);
        return tableNode;
    }

    /**
     * Cells are visited in their current list order, which after TableConverter.preprocess no
     * longer includes vertically merged continuation cells. Row properties are converted after the
     * cells, using only the row's own trPr.
     */
    @Override
    public TableRowNode visit(DOCXTr row) {
        List<TableCellNode> nodes = new ArrayList<>();
        List<DOCXTc> cells = row.getTableCells();
        for (DOCXTc cell : cells) {
            nodes.add((TableCellNode) cell.accept(this));
        }
        TableRowNode rowNode = new TableRowNode(nodes);
        TableRowConverter.convert(row, rowNode);
        return rowNode;
    }

    /**
     * A cell's body goes through visitContainerNodes, so a nested table inside a cell is visited
     * and preprocessed like any top-level table. The declared return type is the general node
     * type, so visit(DOCXTr) casts the result back to TableCellNode.
     */
    @Override
    public DocumentNode<?, ?, ?> visit(DOCXTc cell) {
        TableCellNode cellNode = new TableCellNode(visitContainerNodes(cell.getBodyElements()));
        TableCellConverter.convert(cell, cellNode);
        return cellNode;
    }

    /**
     * Keeps document order and converts only paragraphs and tables; any other kind of body element
     * is passed over without producing a node or a log entry.
     */
    private List<BlockNode<?, ?>> visitContainerNodes(List<AbstractBodyElement> bodyElements) {
        List<BlockNode<?, ?>> nodes = new ArrayList<>();
        for (AbstractBodyElement e : bodyElements) {
            if(e instanceof DOCXP){
                nodes.add((BlockNode<?, ?>) ((DOCXP) e).accept(this));
            } else if(e instanceof DOCXTbl){
                nodes.add((BlockNode<?,?>) (((DOCXTbl) e).accept(this)));
            }
        }
        return nodes;
    }

    /**
     * Keys for temp data stored on schema objects. PARAGRAPH_MIN_FONT_SIZE is written by
     * ParagraphConverter.preprocess and read by convertSpacing. ROW_SPAN and the four TC_IS flags
     * are written by TableConverter.preprocess and read by the cell converter; the flags are only
     * tested for presence, so only true is ever stored.
     */
    private enum TDKey {
        ROW_SPAN,
        PARAGRAPH_MIN_FONT_SIZE,
        TC_IS_FIRST_ROW,
        TC_IS_FIRST_COL,
        TC_IS_LAST_ROW,
        TC_IS_LAST_COL,
    }

    /**
     * Shape of every property handler in the _prMap tables: the properties wrapper, the node being
     * built and its style builder. The handlers either set a builder field, add a server-only
     * attribute, or both.
     */
    private interface TriConsumer<T, U, V> {
        void accept(T t, U u, V v);
    }

    /**
     * Holds the document-level steps: preprocess runs before any node is built, convert after all
     * sections exist.
     */
    private static class DocumentConverter {
        private static void convert(DOCXDocument document, RootNode rootNode) {
            rootNode.addServerOnlyAttribute("settings.xml:evenAndOddHeaders", document.getSettings().isEvenAndOddHeaders());
        }

        /**
         * In DOCX a section's properties sit in the pPr of its last paragraph, and the final
         * section's properties sit on the body. The loop therefore collects elements until a
         * paragraph carrying a sectPr, which closes the section and is itself included in it.
         * Example: p1, tbl, p2 (sectPr A), p3 gives A = [p1, tbl, p2] and the body sectPr = [p3].
         * Non-paragraph elements can never close a section.
         */
        private static List<DOCXSectPr> preprocess(DOCXDocument document) {
            List<DOCXSectPr> sectPrs = new ArrayList<>(); // store the sectPr of every section in sequence from top to bottom
            List<AbstractBodyElement> curElements = new ArrayList<>();
            for (AbstractBodyElement e : document.getBodyElements()) {
                if (!(e instanceof DOCXP)) {
                    curElements.add(e);
                    continue;
                }
                DOCXP p = (DOCXP) e;
                if (p.getPPr() == null || p.getPPr().getSectPr() == null) {
                    curElements.add(e);
                    continue;
                }
                curElements.add(e);
                updateSectPrs(p.getPPr().getSectPr(), sectPrs, curElements);
                curElements = new ArrayList<>();
            }
            // Closes the trailing run of elements with the body-level sectPr. If the last
            // paragraph already closed a section, curElements is empty here and the body sectPr
            // still becomes its own empty section, unless it is continuous.
            updateSectPrs(document.getSectPr(true), sectPrs, curElements);
            return sectPrs;
        }

        /**
         * A continuous section break does not start a new SectionNode: its elements are appended
         * to the previous section's sectPr and its own sectPr is not kept, so its page size,
         * margins, headers and footers are not used. Example: sections A (next page) then B
         * (continuous) yield one entry, A, holding both element lists. The first section is never
         * merged because n is 0.
         */
        private static void updateSectPrs(DOCXSectPr sectPr, List<DOCXSectPr> sectPrs, List<AbstractBodyElement> curElements){
            int n = sectPrs.size();
            if (n > 0 && STSectionMark.CONTINUOUS.equals(sectPr.getType())) {
                sectPrs.get(n - 1).addBodyElements(curElements); // merge them as one section
            } else {
                sectPr.addBodyElements(curElements);
                sectPrs.add(sectPr);
            }
        }
    }

    private static class SectionConverter {
        /**
         * Page size and margins arrive in twips and are converted to centimetres; a null value
         * leaves that builder field unset. The gutter is folded into one margin: the top margin
         * when settings put the gutter at the top, otherwise the left margin. Example: left margin
         * 1440 twips with a 360-twip gutter not at the top gives 1800 twips (1.25 in) before
         * conversion.
         */
        private static void convert(DOCXSectPr sectPr, SectionNode node, DOCXDocument document, IDOCXVisitor<DocumentNode<?, ?, ?>> visitor) {
            SectionStyle.Builder builder = new SectionStyle.Builder();
            Optional.ofNullable(sectPr.getPageWidth()).map(UnitUtil::twipToCm).ifPresent(builder::setPageWidth);
            Optional.ofNullable(sectPr.getPageHeight()).map(UnitUtil::twipToCm).ifPresent(builder::setPageHeight);
            Optional.ofNullable(sectPr.getMarginTop()).map(x -> document.getSettings().isGutterAtTop() ? x + sectPr.getGutter() : x).map(UnitUtil::twipToCm).ifPresent(builder::setMarginTop);
            Optional.ofNullable(sectPr.getMarginRight()).map(UnitUtil::twipToCm).ifPresent(builder::setMarginRight);
            Optional.ofNullable(sectPr.getMarginBottom()).map(UnitUtil::twipToCm).ifPresent(builder::setMarginBottom);
            Optional.ofNullable(sectPr.getMarginLeft()).map(x -> document.getSettings().isGutterAtTop() ? x : x + sectPr.getGutter()).map(UnitUtil::twipToCm).ifPresent(builder::setMarginLeft);

            // Header and footer distances and the title-page flag have no style field, so they are
            // kept as raw twip values for the server side.
            node.addServerOnlyAttribute("pgMar:header", sectPr.getHeaderFromTop());
            node.addServerOnlyAttribute("pgMar:footer", sectPr.getFooterFromBottom());
            node.addServerOnlyAttribute("titlePg", sectPr.isTitlePg());
            node.setStyle(builder.build());

            // headers
            if (sectPr.getFirstHeaderId() != null) {
                // Each referenced header id is looked up and converted on the spot through the
                // visitor, so a header part shared by several sections is converted once per
                // section into separate HeaderNodes. Slots whose id is null are simply not set.
                node.setHeader(PageType.FIRST, (HeaderNode) document.getHeaderById(sectPr.getFirstHeaderId()).accept(visitor));
            }
            if (sectPr.getDefaultHeaderId() != null) {
                node.setHeader(PageType.DEFAULT, (HeaderNode) document.getHeaderById(sectPr.getDefaultHeaderId()).accept(visitor));
            }
            if (sectPr.getEvenHeaderId() != null) {
                node.setHeader(PageType.EVEN, (HeaderNode) document.getHeaderById(sectPr.getEvenHeaderId()).accept(visitor));
            }

            // footers
            if (sectPr.getFirstFooterId() != null) {
                // Footers follow the same rule as headers: one lookup and conversion per non-null
                // id, keyed by the page type the id belongs to.
                node.setFooter(PageType.FIRST, (FooterNode) document.getFooterById(sectPr.getFirstFooterId()).accept(visitor));
            }
            if (sectPr.getDefaultFooterId() != null) {
                node.setFooter(PageType.DEFAULT, (FooterNode) document.getFooterById(sectPr.getDefaultFooterId()).accept(visitor));
            }
            if (sectPr.getEvenFooterId() != null) {
                node.setFooter(PageType.EVEN, (FooterNode) document.getFooterById(sectPr.getEvenFooterId()).accept(visitor));
            }
        }
    }

    private static class ParagraphConverter {
        /**
         * Every imported paragraph gets type P; no property handler changes the type, so heading
         * levels stay only in raw attributes such as pStyle or outlineLvl.
         */
        private static void convert(DOCXP p, ParagraphNode node) {
            ParagraphStyle.Builder builder = new ParagraphStyle.Builder();
            builder.setType(ParagraphStyle.Type.P);
            convertProperties(p, node, builder);
            node.setStyle(builder.build());
        }

        /**
         * Walks the pPr element's DOM children so handlers run in the order the elements appear.
         * Whitespace and text nodes have a null local name, which a HashMap without a null key
         * reports as absent, so they are skipped along with unknown element names.
         */
        private static void convertProperties(DOCXP p, ParagraphNode node, ParagraphStyle.Builder builder) {
            DOCXPPr pPr = p.getPPr();
            if (pPr == null) {
                return;
            }
            Node domNode = pPr.getCT().getDomNode();
            NodeList children = domNode.getChildNodes();
            for (int i = 0, n = children.getLength(); i < n; i++) {
                Node child = children.item(i);
                String localName = child.getLocalName();
                if (_prMap.containsKey(localName)) {
                    _prMap.get(localName).accept(pPr, node, builder);
                }
            }
        }

        /**
         * Finds the smallest font size used in the paragraph, in the same half-point units the XML
         * uses. Each run contributes its own rPr size if it has an rPr, else the paragraph mark's
         * size, else DOCX_DEF_FS. Example: runs of sz 24 and sz 20 store 20. The value is read
         * later by convertSpacing.
         */
        private static void preprocess(DOCXP paragraph) {
            DOCXPPr pPr = paragraph.getPPr();
            DOCXParaRPr pRPr = pPr != null ? pPr.getRPr() : null;
            double minFontSize = Double.MAX_VALUE;
            for (DOCXR run : paragraph.getRuns()) {
                DOCXRPr rPr = run.getRPr();
                minFontSize = Math.min(minFontSize,  rPr != null ? rPr.getSz() : (pRPr != null ? pRPr.getSz() : DataConvertUtil.DOCX_DEF_FS));
            }
            // Double.MAX_VALUE can only survive the loop when there are no runs; the paragraph
            // mark's size, or the default, is then used so the temp data is always set.
            minFontSize = minFontSize != Double.MAX_VALUE ? minFontSize : (pRPr != null ? pRPr.getSz() : DataConvertUtil.DOCX_DEF_FS);
            paragraph.addTempData(TDKey.PARAGRAPH_MIN_FONT_SIZE, minFontSize);
        }

        /**
         * Maps pPr child element names to handlers; built once when the class loads. A property
         * whose element name is not a key here is ignored entirely, so supporting a new one needs
         * both a map entry and a handler method.
         */
        private static final Map<String, TriConsumer<DOCXPPr, ParagraphNode, ParagraphStyle.Builder>> _prMap = new HashMap<String, TriConsumer<DOCXPPr, ParagraphNode, ParagraphStyle.Builder>>() {{
            put("adjustRightInd", (pr, node, builder) -> convertAdjustRightInd(pr, node, builder));
            put("autoSpaceDE", (pr, node, builder) -> convertAutoSpaceDE(pr, node, builder));
            put("autoSpaceDN", (pr, node, builder) -> convertAutoSpaceDN(pr, node, builder));
            put("bidi", (pr, node, builder) -> convertBidi(pr, node, builder));
            put("cnfStyle", (pr, node, builder) -> convertCnfStyle(pr, node, builder));
            put("contextualSpacing", (pr, node, builder) -> convertContextualSpacing(pr, node, builder));
            put("divId", (pr, node, builder) -> convertDivId(pr, node, builder));
            put("framePr", (pr, node, builder) -> convertFramePr(pr, node, builder));
            put("ind", (pr, node, builder) -> convertInd(pr, node, builder));
            put("jc", (pr, node, builder) -> convertJc(pr, node, builder));
            put("keepLines", (pr, node, builder) -> convertKeepLines(pr, node, builder));
            put("keepNext", (pr, node, builder) -> convertKeepNext(pr, node, builder));
            put("kinsoku", (pr, node, builder) -> convertKinsoku(pr, node, builder));
            put("mirrorIndents", (pr, node, builder) -> convertMirrorIndents(pr, node, builder));
            put("numPr", (pr, node, builder) -> convertNumPr(pr, node, builder));
            put("outlineLvl", (pr, node, builder) -> convertOutlineLvl(pr, node, builder));
            put("overflowPunct", (pr, node, builder) -> convertOverflowPunct(pr, node, builder));
            put("pageBreakBefore", (pr, node, builder) -> convertPageBreakBefore(pr, node, builder));
            put("pBdr", (pr, node, builder) -> convertPBdr(pr, node, builder));
            put("pStyle", (pr, node, builder) -> convertPStyle(pr, node, builder));
            put("shd", (pr, node, builder) -> convertShd(pr, node, builder));
            put("snapToGrid", (pr, node, builder) -> convertSnapToGrid(pr, node, builder));
            put("spacing", (pr, node, builder) -> convertSpacing(pr, node, builder));
            put("suppressAutoHyphens", (pr, node, builder) -> convertSuppressAutoHyphens(pr, node, builder));
            put("suppressLineNumbers", (pr, node, builder) -> convertSuppressLineNumbers(pr, node, builder));
            put("suppressOverlap", (pr, node, builder) -> convertSuppressOverlap(pr, node, builder));
            put("tabs", (pr, node, builder) -> convertTabs(pr, node, builder));
            put("textAlignment", (pr, node, builder) -> convertTextAlignment(pr, node, builder));
            put("textDirection", (pr, node, builder) -> convertTextDirection(pr, node, builder));
            put("topLinePunct", (pr, node, builder) -> convertTopLinePunct(pr, node, builder));
            put("widowControl", (pr, node, builder) -> convertWidowControl(pr, node, builder));
            put("wordWrap", (pr, node, builder) -> convertWordWrap(pr, node, builder));
        }};

        private static void convertAdjustRightInd(DOCXPPr pr, ParagraphNode node, ParagraphStyle.Builder builder) {
            // Like most handlers below, this stores the property value raw under its element name
            // and leaves the style builder untouched, so the value has no effect on rendering but
            // stays available on the node.
            node.addServerOnlyAttribute("adjustRightInd", pr.isAdjustRightInd());
        }

        private static void convertAutoSpaceDE(DOCXPPr pr, ParagraphNode node, ParagraphStyle.Builder builder) {
            node.addServerOnlyAttribute("autoSpaceDE", pr.isAutoSpaceDE());
        }

        private static void convertAutoSpaceDN(DOCXPPr pr, ParagraphNode node, ParagraphStyle.Builder builder) {
            node.addServerOnlyAttribute("autoSpaceDN", pr.isAutoSpaceDN());
        }

        private static void convertBidi(DOCXPPr pr, ParagraphNode node, ParagraphStyle.Builder builder) {
            node.addServerOnlyAttribute("bidi", pr.isBidi());
        }

        private static void convertCnfStyle(DOCXPPr pr, ParagraphNode node, ParagraphStyle.Builder builder) {
            node.addServerOnlyAttribute("cnfStyle", pr.getCnfStyle());
        }

        private static void convertContextualSpacing(DOCXPPr pr, ParagraphNode node, ParagraphStyle.Builder builder) {
            node.addServerOnlyAttribute("contextualSpacing", pr.isContextualSpacing());
        }

        private static void convertDivId(DOCXPPr pr, ParagraphNode node, ParagraphStyle.Builder builder) {
            node.addServerOnlyAttribute("divId", pr.getDivId());
        }

        private static void convertFramePr(DOCXPPr pr, ParagraphNode node, ParagraphStyle.Builder builder) {
            node.addServerOnlyAttribute("framePr", pr.getFramePr());
        }

        private static void convertInd(DOCXPPr pr, ParagraphNode node, ParagraphStyle.Builder builder) {
            CTInd ind = pr.getInd();
            // Only the left indent feeds the style: the twip value is converted to px, divided by
            // DOCX_P_IND_LEFT and truncated to an int indent level, so an indent smaller than one
            // step gives 0. A left value that is not a BigInteger is logged and skipped. All other
            // indent fields survive only in the raw ind attribute.
            Optional.ofNullable(ind.getLeft()).filter(x -> Util.isTypeSupported(log, x, BigInteger.class, "CTInd.getLeft")).map(BigInteger.class::cast).map(BigInteger::doubleValue).map(UnitUtil::twipToPx).map(x -> (int) (x / DataConvertUtil.DOCX_P_IND_LEFT)).ifPresent(builder::setIndent);
            node.addServerOnlyAttribute("ind", ind);
        }

        private static void convertJc(DOCXPPr pr, ParagraphNode node, ParagraphStyle.Builder builder) {
            STJc.Enum jc = pr.getJc();
            // Alignments found in the lookup table become the paragraph's align; only values with
            // no mapping are kept raw as jc, so a mapped value is not stored twice.
            ParagraphStyle.Align style = DataConvertUtil.DOCX_TO_PLATE_PARAGRAPH_ALIGN.get(jc);
            if (style != null) {
                builder.setAlign(style);
            }else {
                node.addServerOnlyAttribute("jc", jc);
            }
        }

        private static void convertKeepLines(DOCXPPr pr, ParagraphNode node, ParagraphStyle.Builder builder) {
            node.addServerOnlyAttribute("keepLines", pr.isKeepLines());
        }

        private static void convertKeepNext(DOCXPPr pr, ParagraphNode node, ParagraphStyle.Builder builder) {
            node.addServerOnlyAttribute("keepNext", pr.isKeepNext());
        }

        private static void convertKinsoku(DOCXPPr pr, ParagraphNode node, ParagraphStyle.Builder builder) {
            node.addServerOnlyAttribute("kinsoku", pr.isKinsoku());
        }

        private static void convertMirrorIndents(DOCXPPr pr, ParagraphNode node, ParagraphStyle.Builder builder) {
            node.addServerOnlyAttribute("mirrorIndents", pr.isMirrorIndents());
        }

        private static void convertNumPr(DOCXPPr pr, ParagraphNode node, ParagraphStyle.Builder builder) {
            node.addServerOnlyAttribute("numPr", pr.getNumPr());
        }

        private static void convertOutlineLvl(DOCXPPr pr, ParagraphNode node, ParagraphStyle.Builder builder) {
            node.addServerOnlyAttribute("outlineLvl", pr.getOutlineLvl());
        }

        private static void convertOverflowPunct(DOCXPPr pr, ParagraphNode node, ParagraphStyle.Builder builder) {
            node.addServerOnlyAttribute("overflowPunct", pr.isOverflowPunct());
        }

        private static void convertPageBreakBefore(DOCXPPr pr, ParagraphNode node, ParagraphStyle.Builder builder) {
            node.addServerOnlyAttribute("pageBreakBefore", pr.isPageBreakBefore());
        }

        private static void convertPBdr(DOCXPPr pr, ParagraphNode node, ParagraphStyle.Builder builder) {
            node.addServerOnlyAttribute("pBdr", pr.getPBdr());
        }

        private static void convertPStyle(DOCXPPr pr, ParagraphNode node, ParagraphStyle.Builder builder) {
            node.addServerOnlyAttribute("pStyle", pr.getPStyle());
        }

        private static void convertShd(DOCXPPr pr, ParagraphNode node, ParagraphStyle.Builder builder) {
            node.addServerOnlyAttribute("shd", pr.getShd());
        }

        private static void convertSnapToGrid(DOCXPPr pr, ParagraphNode node, ParagraphStyle.Builder builder) {
            node.addServerOnlyAttribute("snapToGrid", pr.isSnapToGrid());
        }

        private static void convertSpacing(DOCXPPr pr, ParagraphNode node, ParagraphStyle.Builder builder) {
            CTSpacing spacing = pr.getSpacing();
            // Depends on ParagraphConverter.preprocess having run on the owning paragraph; without
            // its temp data no line height is set and only the raw spacing is kept. The line value
            // is converted relative to the paragraph's smallest font size, so the same spacing
            // gives different heights in paragraphs of different sizes.
            Double minfs = (Double) pr.getParent().getTempData(TDKey.PARAGRAPH_MIN_FONT_SIZE);
            if (minfs != null) {
                Optional.ofNullable(spacing).map(CTSpacing::getLine).filter(x -> Util.isTypeSupported(log, x, BigInteger.class, "CTSpacing.getLine")).map(BigInteger.class::cast).map(BigInteger::doubleValue).map(x -> DataConvertUtil.lineSpacingToLineHeight(x, minfs)).ifPresent(builder::setLineHeight);
            }
            node.addServerOnlyAttribute("spacing", spacing);
        }

        private static void convertSuppressAutoHyphens(DOCXPPr pr, ParagraphNode node, ParagraphStyle.Builder builder) {
            node.addServerOnlyAttribute("suppressAutoHyphens", pr.isSuppressAutoHyphens());
        }

        private static void convertSuppressLineNumbers(DOCXPPr pr, ParagraphNode node, ParagraphStyle.Builder builder) {
            node.addServerOnlyAttribute("suppressLineNumbers", pr.isSuppressLineNumbers());
        }

        private static void convertSuppressOverlap(DOCXPPr pr, ParagraphNode node, ParagraphStyle.Builder builder) {
            node.addServerOnlyAttribute("suppressOverlap", pr.isSuppressOverlap());
        }

        private static void convertTabs(DOCXPPr pr, ParagraphNode node, ParagraphStyle.Builder builder) {
            node.addServerOnlyAttribute("tabs", pr.getTabs());
        }

        private static void convertTextAlignment(DOCXPPr pr, ParagraphNode node, ParagraphStyle.Builder builder) {
            node.addServerOnlyAttribute("textAlignment", pr.getTextAlignment());
        }

        private static void convertTextDirection(DOCXPPr pr, ParagraphNode node, ParagraphStyle.Builder builder) {
            node.addServerOnlyAttribute("textDirection", pr.getTextDirection());
        }

        private static void convertTopLinePunct(DOCXPPr pr, ParagraphNode node, ParagraphStyle.Builder builder) {
            node.addServerOnlyAttribute("topLinePunct", pr.isTopLinePunct());
        }

        private static void convertWidowControl(DOCXPPr pr, ParagraphNode node, ParagraphStyle.Builder builder) {
            node.addServerOnlyAttribute("widowControl", pr.isWidowControl());
        }

        private static void convertWordWrap(DOCXPPr pr, ParagraphNode node, ParagraphStyle.Builder builder) {
            node.addServerOnlyAttribute("wordWrap", pr.isWordWrap());
        }
    }

    private static class RunConverter {
        /**
         * Builds a fresh style for every TextNode, so properties are never shared between runs; a
         * holder with no run properties yields a style built from an empty builder.
         */
        private static void convert(IDOCXRPrHolder rprh, TextNode node) {
            TextStyle.Builder builder = new TextStyle.Builder();
            convertProperties(rprh, node, builder);
            node.setStyle(builder.build());
        }

        /**
         * Chooses the run properties to read: for a paragraph, the mark properties inside its pPr;
         * for a run, its own rPr. Any other holder type throws IllegalArgumentException. Both
         * cases then use the same name-driven walk as the paragraph converter, with the same
         * skipping of unknown and non-element children.
         */
        private static void convertProperties(IDOCXRPrHolder rprh, TextNode node, TextStyle.Builder builder) {
            IDOCXRPr rPr = null;
            if(rprh instanceof DOCXP) {
                DOCXPPr pPr = ((DOCXP) rprh).getPPr();
                if (pPr != null) {
                    rPr = pPr.getRPr();
                }
            }else if(rprh instanceof DOCXR) {
                rPr = ((DOCXR) rprh).getRPr();
            }else{
                throw new IllegalArgumentException("Unsupported IRPrHolder: " + rprh.getClass().getName());
            }

            if(rPr == null){
                return;
            }
            Node domNode = rPr.getCT().getDomNode();
            NodeList children = domNode.getChildNodes();
            for (int i = 0, n = children.getLength(); i < n; i++) {
                Node child = children.item(i);
                String localName = child.getLocalName();
                if (_prMap.containsKey(localName)) {
                    _prMap.get(localName).accept(rPr, node, builder);
                }
            }
        }

        /**
         * Maps rPr child element names to handlers; only the names listed here are read.
         * Paragraph-mark properties and run properties share this table because both implement
         * IDOCXRPr.
         */
        private static final Map<String, TriConsumer<IDOCXRPr, TextNode, TextStyle.Builder>> _prMap = new HashMap<String, TriConsumer<IDOCXRPr, TextNode, TextStyle.Builder>>(){{
            put("b", (pr, node, builder) -> convertB(pr, node, builder));
            put("bCs", (pr, node, builder) -> convertBCs(pr, node, builder));
            put("bdr", (pr, node, builder) -> convertBdr(pr, node, builder));
            put("caps", (pr, node, builder) -> convertCaps(pr, node, builder));
            put("color", (pr, node, builder) -> convertColor(pr, node, builder));
            put("cs", (pr, node, builder) -> convertCs(pr, node, builder));
            put("dstrike", (pr, node, builder) -> convertDstrike(pr, node, builder));
            put("em", (pr, node, builder) -> convertEm(pr, node, builder));
            put("emboss", (pr, node, builder) -> convertEmboss(pr, node, builder));
            put("fitText", (pr, node, builder) -> convertFitText(pr, node, builder));
            put("highlight", (pr, node, builder) -> convertHighlight(pr, node, builder));
            put("i", (pr, node, builder) -> convertI(pr, node, builder));
            put("iCs", (pr, node, builder) -> convertICs(pr, node, builder));
            put("imprint", (pr, node, builder) -> convertImprint(pr, node, builder));
            put("kern", (pr, node, builder) -> convertKern(pr, node, builder));
            put("lang", (pr, node, builder) -> convertLang(pr, node, builder));
            put("noProof", (pr, node, builder) -> convertNoProof(pr, node, builder));
            put("oMath", (pr, node, builder) -> convertOMath(pr, node, builder));
            put("outline", (pr, node, builder) -> convertOutline(pr, node, builder));
            put("position", (pr, node, builder) -> convertPosition(pr, node, builder));
            put("rFonts", (pr, node, builder) -> convertRFonts(pr, node, builder));
            put("rStyle", (pr, node, builder) -> convertRStyle(pr, node, builder));
            put("rtl", (pr, node, builder) -> convertRtl(pr, node, builder));
            put("shadow", (pr, node, builder) -> convertShadow(pr, node, builder));
            put("shd", (pr, node, builder) -> convertShd(pr, node, builder));
            put("smallCaps", (pr, node, builder) -> convertSmallCaps(pr, node, builder));
            put("snapToGrid", (pr, node, builder) -> convertSnapToGrid(pr, node, builder));
            put("spacing", (pr, node, builder) -> convertSpacing(pr, node, builder));
            put("specVanish", (pr, node, builder) -> convertSpecVanish(pr, node, builder));
            put("strike", (pr, node, builder) -> convertStrike(pr, node, builder));
            put("sz", (pr, node, builder) -> convertSz(pr, node, builder));
            put("szCs", (pr, node, builder) -> convertSzCs(pr, node, builder));
            put("u", (pr, node, builder) -> convertU(pr, node, builder));
            put("vanish", (pr, node, builder) -> convertVanish(pr, node, builder));
            put("vertAlign", (pr, node, builder) -> convertVertAlign(pr, node, builder));
            put("w", (pr, node, builder) -> convertW(pr, node, builder));
            put("webHidden", (pr, node, builder) -> convertWebHidden(pr, node, builder));
        }};

        private static void convertB(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            // Bold, italic and strike go straight to the builder as booleans; their complex-script
            // variants such as bCs are only kept raw.
            builder.setBold(pr.isB());
        }

        private static void convertBCs(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            // The complex-script bold flag has no style field, so it is stored as a raw attribute
            // only; the same pattern holds for every handler that touches only the node.
            node.addServerOnlyAttribute("bCs", pr.isBCs());
        }

        private static void convertBdr(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            node.addServerOnlyAttribute("bdr", pr.getBdr());
        }

        private static void convertCaps(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            node.addServerOnlyAttribute("caps", pr.isCaps());
        }

        private static void convertColor(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            CTColor color = pr.getColor();
            if (color != null) {
                Object val = color.getVal();
                // An automatic colour sets no style colour; any other value is cast to a byte
                // array and decoded, so this step relies on POI returning explicit colours as byte
                // arrays. The raw colour element is kept either way.
                if (val != null && !"auto".equals(val)) {
                    builder.setColor(Color.decode((byte[]) val));
                }
            }
            node.addServerOnlyAttribute("color", color);
        }

        private static void convertCs(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            node.addServerOnlyAttribute("cs", pr.isCs());
        }

        private static void convertDstrike(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            node.addServerOnlyAttribute("dstrike", pr.isDstrike());
        }

        private static void convertEm(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            node.addServerOnlyAttribute("em", pr.getEm());
        }

        private static void convertEmboss(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            node.addServerOnlyAttribute("emboss", pr.isEmboss());
        }

        private static void convertFitText(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            node.addServerOnlyAttribute("fitText", pr.getFitText());
        }

        private static void convertHighlight(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            // A highlight name is translated to a colour string through the lookup table and then
            // decoded into the background colour. A name missing from the table maps to null,
            // which empties the Optional, so no background is set and nothing is kept raw.
            Optional.ofNullable(pr.getHighlight()).map(DataConvertUtil.DOCX_TO_PLATE_TEXT_BG_COLOR::get).map(Color::decode).ifPresent(builder::setBackgroundColor);
        }

        private static void convertI(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            builder.setItalic(pr.isI());
        }

        private static void convertICs(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            node.addServerOnlyAttribute("iCs", pr.isICs());
        }

        private static void convertImprint(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            node.addServerOnlyAttribute("imprint", pr.isImprint());
        }

        private static void convertKern(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            node.addServerOnlyAttribute("kern", pr.getKern());
        }

        private static void convertLang(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            node.addServerOnlyAttribute("lang", pr.getLang());
        }

        private static void convertNoProof(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            node.addServerOnlyAttribute("noProof", pr.isNoProof());
        }

        private static void convertOMath(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            node.addServerOnlyAttribute("oMath", pr.isOMath());
        }

        private static void convertOutline(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            node.addServerOnlyAttribute("outline", pr.isOutline());
        }

        private static void convertPosition(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            node.addServerOnlyAttribute("position", pr.getPosition());
        }

        private static void convertRFonts(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            // Only the ASCII font name becomes the font family; the other script-specific font
            // names survive only in the raw rFonts attribute.
            CTFonts fonts = pr.getRFonts();
            if (fonts != null) {
                String ascii = fonts.getAscii();
                if (ascii != null) {
                    builder.setFontFamily(ascii);
                }
            }
            node.addServerOnlyAttribute("rFonts", fonts);
        }

        private static void convertRStyle(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            node.addServerOnlyAttribute("rStyle", pr.getRStyle());
        }

        private static void convertRtl(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            node.addServerOnlyAttribute("rtl", pr.isRtl());
        }

        private static void convertShadow(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            node.addServerOnlyAttribute("shadow", pr.isShadow());
        }

        private static void convertShd(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            node.addServerOnlyAttribute("shd", pr.getShd());
        }

        private static void convertSmallCaps(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            node.addServerOnlyAttribute("smallCaps", pr.isSmallCaps());
        }

        private static void convertSnapToGrid(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            node.addServerOnlyAttribute("snapToGrid", pr.isSnapToGrid());
        }

        private static void convertSpacing(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            node.addServerOnlyAttribute("spacing", pr.getSpacing());
        }

        private static void convertSpecVanish(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            node.addServerOnlyAttribute("specVanish", pr.isSpecVanish());
        }

        private static void convertStrike(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            builder.setStrikethrough(pr.isStrike());
        }

        private static void convertSz(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            // Sizes in DOCX are half-points, so sz 24 is 12 pt before UnitUtil converts it to px.
            // A null size leaves the font size unset.
            Optional.ofNullable(pr.getSz()).map(UnitUtil::halfPtToPx).ifPresent(builder::setFontSize);
        }

        private static void convertSzCs(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            node.addServerOnlyAttribute("szCs", pr.getSzCs());
        }

        private static void convertU(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            CTUnderline underline = pr.getU();
            if (underline != null) {
                STUnderline.Enum val = underline.getVal();
                // Any underline value other than NONE counts as underlined, including a missing
                // val, because NONE.equals(null) is false; so a bare u element underlines the
                // text.
                builder.setUnderline(!STUnderline.NONE.equals(val));
            }
            node.addServerOnlyAttribute("u", underline);
        }

        private static void convertVanish(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            node.addServerOnlyAttribute("vanish", pr.isVanish());
        }

        private static void convertVertAlign(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            STVerticalAlignRun.Enum alignment = pr.getVertAlign();
            // Both flags are set on every call, so a baseline or missing value explicitly clears
            // subscript and superscript rather than leaving them unset.
            builder.setSubscript(STVerticalAlignRun.SUBSCRIPT.equals(alignment));
            builder.setSuperscript(STVerticalAlignRun.SUPERSCRIPT.equals(alignment));
        }

        private static void convertW(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            node.addServerOnlyAttribute("w", pr.getW());
        }

        private static void convertWebHidden(IDOCXRPr pr, TextNode node, TextStyle.Builder builder) {
            node.addServerOnlyAttribute("webHidden", pr.isWebHidden());
        }
    }

    private static class TableConverter {
        /**
         * Properties are converted before the grid widths; the column sizes come from the table
         * grid, independent of any width stored in tblPr.
         */
        private static void convert(DOCXTbl tbl, TableNode tableNode) {
            TableStyle.Builder builder = new TableStyle.Builder();
            convertProperties(tbl, tableNode, builder);
            convertColumnWidths(tbl, builder);
            tableNode.setStyle(builder.build());
        }

        /**
         * Same name-driven walk as for paragraphs, over the children of tblPr; a table without
         * tblPr keeps an empty-builder style plus whatever column widths follow.
         */
        private static void convertProperties(DOCXTbl tbl, TableNode tableNode, TableStyle.Builder builder) {
            DOCXTblPr tblPr = tbl.getTblPr();
            if (tblPr == null) {
                return;
            }
            Node domNode = tblPr.getCT().getDomNode();
            NodeList children = domNode.getChildNodes();
            for (int i = 0, n = children.getLength(); i < n; i++) {
                Node child = children.item(i);
                String localName = child.getLocalName();
                if (_prMap.containsKey(localName)) {
                    _prMap.get(localName).accept(tblPr, tableNode, builder);
                }
            }
        }

        private static void convertColumnWidths(DOCXTbl tbl, TableStyle.Builder builder){
            // A table with no grid widths gets no column sizes. Otherwise each grid column's twip
            // width is converted to px in order, so the array length equals the number of grid
            // columns.
            Double[] colWidths = tbl.getWidths();
            if (colWidths != null) {
                double[] widths = new double[colWidths.length];
                for (int i = 0, n = colWidths.length; i < n; i++) {
                    widths[i] = UnitUtil.twipToPx(colWidths[i]);
                }
                builder.setColSizes(widths);
            }
        }

        private static void preprocess(DOCXTbl table) {
            // prepare cell matrix and their indexes
            List<DOCXTr> originalRows = table.getTableRows();
            // The matrix has one column per grid column. A cell spanning several grid columns is
            // stored only at its first column, and the other slots stay null. Without grid widths
            // (as POI writes tables), the widest row, counted in grid columns, gives n.
            Double[] widths = table.getWidths();
            // m counts rows and n counts grid columns. Example: without grid widths, rows with
            // spans [2, 1] and [1, 1, 1] each sum to 3, so n is 3. Reading widths here and in
            // convertColumnWidths keeps both sides on the same grid.
            int m = originalRows.size(), n = widths != null ? widths.length : originalRows.stream()
                    .mapToInt(r -> r.getTableCells().stream().mapToInt(c -> Optional.ofNullable(c.getTcPr()).map(DOCXTcPr::getGridSpan).orElse(1)).sum())
                    .max().orElse(0);
            // cellMatrix places each cell at its starting grid column; cellIndexes remembers the
            // cell's position in its row's list, which the merge pass needs to remove it later.
            DOCXTc[][] cellMatrix = new DOCXTc[m][n];
            int[][] cellIndexes = new int[m][n];
            // Edge flags and tcBorders are prepared only when the table defines table-level
            // borders, because they exist solely to let convertTcBorders choose between outer and
            // inside table borders.
            boolean isSetTblBorders = table.isSetTblPr() && table.getTblPr().getTblBorders() != null;
            for (int y = 0; y < m; y++) {
                List<DOCXTc> cells = originalRows.get(y).getTableCells();
                int x = 0;
                for (int cellIndex = 0, z = cells.size(); cellIndex < z; cellIndex++) {
                    DOCXTc cell = cells.get(cellIndex);

                    // prepare tcBorders
                    if (isSetTblBorders) {
                        DOCXTcPr tcPr = cell.getTcPr(true);
                        if (tcPr.getTcBorders() == null) {
                            // The cell converter only runs handlers for child elements that exist,
                            // so an empty tcBorders element is added to every cell lacking one;
                            // this makes convertTcBorders run for each cell and inherit the table
                            // borders.
                            tcPr.setTcBorders(new DOCXTcBorders(tcPr.getCT().addNewTcBorders()));
                        }
                        if (y == 0) {
                            cell.addTempData(TDKey.TC_IS_FIRST_ROW, true);
                        }
                        // x is the grid column, not the list position, so only the cell starting
                        // at grid column 0 is flagged as first.
                        if (x == 0) {
                            cell.addTempData(TDKey.TC_IS_FIRST_COL, true);
                        }
                    }

                    // add record
                    cellMatrix[y][x] = cell;
                    cellIndexes[y][x] = cellIndex;

                    // x += colSpan
                    Integer colSpan = cell.isSetTcPr() ? cell.getTcPr().getGridSpan() : null;
                    // Advances by the cell's grid span, defaulting to one. Example: spans 2 then 1
                    // put the cells at columns 0 and 2, and x ends at 3.
                    x += colSpan != null ? colSpan : 1;

                    // check last col
                    if (isSetTblBorders && x >= n) {
                        // A cell whose span reaches or passes the last grid column is flagged as
                        // the right edge, so a wide cell at the end of a row is treated as last
                        // even if it starts earlier.
                        cell.addTempData(TDKey.TC_IS_LAST_COL, true);
                    }
                }
            }

            // process merged cell
            int[] rowSpanLog = new int[n];
            // Walks bottom-to-top so continuation cells below a merge are counted before its
            // restart cell is reached, and right-to-left so removing a cell by its list index
            // never shifts the indexes of cells in that row still to be visited. rowSpanLog holds,
            // per grid column, the continuation cells counted since the last restart.
            for (int y = m - 1; y >= 0; y--) {
                DOCXTr row = originalRows.get(y);
                for (int x = n - 1; x >= 0; x--) {
                    DOCXTc cell = cellMatrix[y][x];
                    if (cell == null) {
                        continue;
                    }
                    CTVMerge vMerge = cell.isSetTcPr() ? cell.getTcPr().getVMerge() : null;
                    if (vMerge == null) {
                        // A cell without vMerge in the bottom row is the bottom edge; unmerged
                        // cells elsewhere get no flag and no row span.
                        if (y == m - 1) {
                            cell.addTempData(TDKey.TC_IS_LAST_ROW, true);
                        }
                        continue;
                    }
                    // vertically merged cell
                    if (vMerge.isSetVal() && !STMerge.CONTINUE.equals(vMerge.getVal())) {
                        // A restart closes the merge: its span is the counted continuations plus
                        // itself. Example: restart at y 0, continuations at y 1 and 2, m 3: y 2
                        // logs 1, y 1 logs 2, then y 0 stores ROW_SPAN 3, and 0 + 3 ≥ 3 flags it
                        // as last row. The log is reset for the next merge above.
                        if (STMerge.RESTART.equals(vMerge.getVal())) { // merge finished
                            // store values
                            cell.addTempData(TDKey.ROW_SPAN, ++rowSpanLog[x]);
                            if (y + rowSpanLog[x] >= m) {
                                cell.addTempData(TDKey.TC_IS_LAST_ROW, true);
                            }

                            // clear log
                            rowSpanLog[x] = 0;
                        }
                    } else { // to remove
                        // A vMerge with no value, or with the value continue, is a continuation:
                        // it is counted toward the restart cell above and removed from its row, so
                        // visit(DOCXTr) never produces a node for it.
                        rowSpanLog[x]++;
                        row.removeTableCell(cellIndexes[y][x]);
                    }
                }
            }
        }

        /**
         * Maps tblPr child element names to handlers; only tblInd affects the style, the rest are
         * kept raw.
         */
        private static final Map<String, TriConsumer<DOCXTblPr, TableNode, TableStyle.Builder>> _prMap = new HashMap<String, TriConsumer<DOCXTblPr, TableNode, TableStyle.Builder>>(){{
            put("bidiVisual", (pr, node, builder) -> convertBidiVisual(pr, node, builder));
            put("jc", (pr, node, builder) -> convertJc(pr, node, builder));
            put("shd", (pr, node, builder) -> convertShd(pr, node, builder));
            put("tblCaption", (pr, node, builder) -> convertTblCaption(pr, node, builder));
            put("tblCellMar", (pr, node, builder) -> convertTblCellMar(pr, node, builder));
            put("tblCellSpacing", (pr, node, builder) -> convertTblCellSpacing(pr, node, builder));
            put("tblDescription", (pr, node, builder) -> convertTblDescription(pr, node, builder));
            put("tblInd", (pr, node, builder) -> convertTblInd(pr, node, builder));
            put("tblLayout", (pr, node, builder) -> convertTblLayout(pr, node, builder));
            put("tblLook", (pr, node, builder) -> convertTblLook(pr, node, builder));
            put("tblOverlap", (pr, node, builder) -> convertTblOverlap(pr, node, builder));
            put("tblpPr", (pr, node, builder) -> convertTblpPr(pr, node, builder));
            put("tblStyle", (pr, node, builder) -> convertTblStyle(pr, node, builder));
            put("tblStyleColBandSize", (pr, node, builder) -> convertTblStyleColBandSize(pr, node, builder));
            put("tblW", (pr, node, builder) -> convertTblW(pr, node, builder));
        }};

        private static void convertBidiVisual(DOCXTblPr pr, TableNode node, TableStyle.Builder builder) {
            // Stored raw only; the table style has no field for visual right-to-left order, and
            // the same holds for every table handler here except tblInd.
            node.addServerOnlyAttribute("bidiVisual", pr.isBidiVisual());
        }

        private static void convertJc(DOCXTblPr pr, TableNode node, TableStyle.Builder builder) {
            node.addServerOnlyAttribute("jc", pr.getJc());
        }

        private static void convertShd(DOCXTblPr pr, TableNode node, TableStyle.Builder builder) {
            node.addServerOnlyAttribute("shd", pr.getShd());
        }

        private static void convertTblCaption(DOCXTblPr pr, TableNode node, TableStyle.Builder builder) {
            node.addServerOnlyAttribute("tblCaption", pr.getTblCaption());
        }

        private static void convertTblCellMar(DOCXTblPr pr, TableNode node, TableStyle.Builder builder) {
            node.addServerOnlyAttribute("tblCellMar", pr.getTblCellMar());
        }

        private static void convertTblCellSpacing(DOCXTblPr pr, TableNode node, TableStyle.Builder builder) {
            node.addServerOnlyAttribute("tblCellSpacing", pr.getTblCellSpacing());
        }

        private static void convertTblDescription(DOCXTblPr pr, TableNode node, TableStyle.Builder builder) {
            node.addServerOnlyAttribute("tblDescription", pr.getTblDescription());
        }

        private static void convertTblInd(DOCXTblPr tblPr, TableNode node, TableStyle.Builder builder) {
            CTTblWidth tblInd = tblPr.getTblInd();
            if (tblInd != null) {
                // The indent width is converted from twips to px and used as the table's left
                // margin; a width that is not a BigInteger is logged and skipped. The raw tblInd
                // element is kept in every case.
                Optional.ofNullable(tblInd.getW()).filter(x -> Util.isTypeSupported(log, x, BigInteger.class, "CTTblWidth.getW")).map(BigInteger.class::cast).map(BigInteger::doubleValue).map(UnitUtil::twipToPx).ifPresent(builder::setMarginLeft);
            }
            node.addServerOnlyAttribute("tblInd", tblInd);
        }

        private static void convertTblLayout(DOCXTblPr pr, TableNode node, TableStyle.Builder builder) {
            node.addServerOnlyAttribute("tblLayout", pr.getTblLayout());
        }

        private static void convertTblLook(DOCXTblPr pr, TableNode node, TableStyle.Builder builder) {
            node.addServerOnlyAttribute("tblLook", pr.getTblLook());
        }

        private static void convertTblOverlap(DOCXTblPr pr, TableNode node, TableStyle.Builder builder) {
            node.addServerOnlyAttribute("tblOverlap", pr.getTblOverlap());
        }

        private static void convertTblpPr(DOCXTblPr pr, TableNode node, TableStyle.Builder builder) {
            node.addServerOnlyAttribute("tblpPr", pr.getTblpPr());
        }

        private static void convertTblStyle(DOCXTblPr pr, TableNode node, TableStyle.Builder builder) {
            node.addServerOnlyAttribute("tblStyle", pr.getTblStyle());
        }

        private static void convertTblStyleColBandSize(DOCXTblPr pr, TableNode node, TableStyle.Builder builder) {
            node.addServerOnlyAttribute("tblStyleColBandSize", pr.getTblStyleColBandSize());
        }

        private static void convertTblW(DOCXTblPr pr, TableNode node, TableStyle.Builder builder) {
            node.addServerOnlyAttribute("tblW", pr.getTblW());
        }
    }

    private static class TableRowConverter {
        /**
         * Builds the row style from trPr alone; nothing in the row style depends on the cells
         * converted before it.
         */
        private static void convert(DOCXTr tr, TableRowNode rowNode) {
            TableRowStyle.Builder builder = new TableRowStyle.Builder();
            convertProperties(tr, rowNode, builder);
            rowNode.setStyle(builder.build());
        }

        /**
         * Same name-driven walk over trPr children; a row without trPr keeps an empty-builder
         * style.
         */
        private static void convertProperties(DOCXTr tr, TableRowNode rowNode, TableRowStyle.Builder builder) {
            DOCXTrPr trPr = tr.getTrPr();
            if (trPr == null) {
                return;
            }
            Node domNode = trPr.getCT().getDomNode();
            NodeList children = domNode.getChildNodes();
            for (int i = 0, n = children.getLength(); i < n; i++) {
                Node child = children.item(i);
                String localName = child.getLocalName();
                if (_prMap.containsKey(localName)) {
                    _prMap.get(localName).accept(trPr, rowNode, builder);
                }
            }
        }

        private static final Map<String, TriConsumer<DOCXTrPr, TableRowNode, TableRowStyle.Builder>> _prMap = new HashMap<String, TriConsumer<DOCXTrPr, TableRowNode, TableRowStyle.Builder>>(){{
            put("cantSplit", (pr, node, builder) -> convertCantSplit(pr, node, builder));
            put("cnfStyle", (pr, node, builder) -> convertCnfStyle(pr, node, builder));
            put("divId", (pr, node, builder) -> convertDivId(pr, node, builder));
            put("gridAfter", (pr, node, builder) -> convertGridAfter(pr, node, builder));
            put("gridBefore", (pr, node, builder) -> convertGridBefore(pr, node, builder));
            put("hidden", (pr, node, builder) -> convertHidden(pr, node, builder));
            put("jc", (pr, node, builder) -> convertJc(pr, node, builder));
            put("tblCellSpacing", (pr, node, builder) -> convertTblCellSpacing(pr, node, builder));
            put("tblHeader", (pr, node, builder) -> convertTblHeader(pr, node, builder));
            put("trHeight", (pr, node, builder) -> convertTrHeight(pr, node, builder));
            put("wAfter", (pr, node, builder) -> convertWAfter(pr, node, builder));
            put("wBefore", (pr, node, builder) -> convertWBefore(pr, node, builder));
        }};

        private static void convertCantSplit(DOCXTrPr pr, TableRowNode node, TableRowStyle.Builder builder) {
            // Stored raw only; of the row handlers, only trHeight sets a style field.
            node.addServerOnlyAttribute("cantSplit", pr.isCantSplit());
        }

        private static void convertCnfStyle(DOCXTrPr pr, TableRowNode node, TableRowStyle.Builder builder) {
            node.addServerOnlyAttribute("cnfStyle", pr.getCnfStyle());
        }

        private static void convertDivId(DOCXTrPr pr, TableRowNode node, TableRowStyle.Builder builder) {
            node.addServerOnlyAttribute("divId", pr.getDivId());
        }

        private static void convertGridAfter(DOCXTrPr pr, TableRowNode node, TableRowStyle.Builder builder) {
            node.addServerOnlyAttribute("gridAfter", pr.getGridAfter());
        }

        private static void convertGridBefore(DOCXTrPr pr, TableRowNode node, TableRowStyle.Builder builder) {
            node.addServerOnlyAttribute("gridBefore", pr.getGridBefore());
        }

        private static void convertHidden(DOCXTrPr pr, TableRowNode node, TableRowStyle.Builder builder) {
            node.addServerOnlyAttribute("hidden", pr.isHidden());
        }

        private static void convertJc(DOCXTrPr pr, TableRowNode node, TableRowStyle.Builder builder) {
            node.addServerOnlyAttribute("jc", pr.getJc());
        }

        private static void convertTblCellSpacing(DOCXTrPr pr, TableRowNode node, TableRowStyle.Builder builder) {
            node.addServerOnlyAttribute("tblCellSpacing", pr.getTblCellSpacing());
        }

        private static void convertTblHeader(DOCXTrPr pr, TableRowNode node, TableRowStyle.Builder builder) {
            node.addServerOnlyAttribute("tblHeader", pr.isTblHeader());
        }

        private static void convertTrHeight(DOCXTrPr trPr, TableRowNode node, TableRowStyle.Builder builder) {
            CTHeight trHeight = trPr.getTrHeight();
            if (trHeight != null) {
                // The row height value is converted from twips to px and used as the row size; a
                // value that is not a BigInteger is logged and skipped, and the raw trHeight
                // element is always kept.
                Optional.ofNullable(trHeight.getVal()).filter(x -> Util.isTypeSupported(log, x, BigInteger.class, "CTHeight.getVal")).map(BigInteger.class::cast).map(BigInteger::doubleValue).map(UnitUtil::twipToPx).ifPresent(builder::setSize);
            }
            node.addServerOnlyAttribute("trHeight", trHeight);
        }

        private static void convertWAfter(DOCXTrPr pr, TableRowNode node, TableRowStyle.Builder builder) {
            node.addServerOnlyAttribute("wAfter", pr.getWAfter());
        }

        private static void convertWBefore(DOCXTrPr pr, TableRowNode node, TableRowStyle.Builder builder) {
            node.addServerOnlyAttribute("wBefore", pr.getWBefore());
        }
    }

    private static class TableCellConverter {
        /**
         * Reads tcPr after TableConverter.preprocess has run, so cells may carry a tcBorders
         * element it added and temp data it stored.
         */
        private static void convert(DOCXTc tc, TableCellNode cellNode) {
            TableCellStyle.Builder builder = new TableCellStyle.Builder();
            convertProperties(tc, cellNode, builder);
            cellNode.setStyle(builder.build());
        }

        /**
         * Same name-driven walk over tcPr children; a cell without tcPr gets an empty-builder
         * style, including no borders and no spans.
         */
        private static void convertProperties(DOCXTc tc, TableCellNode cellNode, TableCellStyle.Builder builder) {
            DOCXTcPr tcPr = tc.getTcPr();
            if (tcPr == null) {
                return;
            }
            Node domNode = tcPr.getCT().getDomNode();
            NodeList children = domNode.getChildNodes();
            for (int i = 0, n = children.getLength(); i < n; i++) {
                Node child = children.item(i);
                String localName = child.getLocalName();
                if (_prMap.containsKey(localName)) {
                    _prMap.get(localName).accept(tcPr, cellNode, builder);
                }
            }
        }

        private static final Map<String, TriConsumer<DOCXTcPr, TableCellNode, TableCellStyle.Builder>> _prMap = new HashMap<String, TriConsumer<DOCXTcPr, TableCellNode, TableCellStyle.Builder>>(){{
            put("cnfStyle", (pr, node, builder) -> convertCnfStyle(pr, node, builder));
            put("gridSpan", (pr, node, builder) -> convertGridSpan(pr, node, builder));
            put("hideMark", (pr, node, builder) -> convertHideMark(pr, node, builder));
            put("hMerge", (pr, node, builder) -> convertHMerge(pr, node, builder));
            put("noWrap", (pr, node, builder) -> convertNoWrap(pr, node, builder));
            put("shd", (pr, node, builder) -> convertShd(pr, node, builder));
            put("tcBorders", (pr, node, builder) -> convertTcBorders(pr, node, builder));
            put("tcFitText", (pr, node, builder) -> convertTcFitText(pr, node, builder));
            put("tcMar", (pr, node, builder) -> convertTcMar(pr, node, builder));
            put("tcW", (pr, node, builder) -> convertTcW(pr, node, builder));
            put("textDirection", (pr, node, builder) -> convertTextDirection(pr, node, builder));
            put("vAlign", (pr, node, builder) -> convertVAlign(pr, node, builder));
            put("vMerge", (pr, node, builder) -> convertVMerge(pr, node, builder));
        }};

        private static void convertCnfStyle(DOCXTcPr pr, TableCellNode node, TableCellStyle.Builder builder) {
            // Stored raw only, like the other cell handlers that do not call the builder.
            node.addServerOnlyAttribute("cnfStyle", pr.getCnfStyle());
        }

        private static void convertGridSpan(DOCXTcPr tcPr, TableCellNode node, TableCellStyle.Builder builder) {
            // The grid span becomes the column span directly, with no unit conversion.
            builder.setColSpan(tcPr.getGridSpan());
        }

        private static void convertHideMark(DOCXTcPr pr, TableCellNode node, TableCellStyle.Builder builder) {
            node.addServerOnlyAttribute("hideMark", pr.isHideMark());
        }

        private static void convertHMerge(DOCXTcPr pr, TableCellNode node, TableCellStyle.Builder builder) {
            node.addServerOnlyAttribute("hMerge", pr.getHMerge());
        }

        private static void convertNoWrap(DOCXTcPr pr, TableCellNode node, TableCellStyle.Builder builder) {
            node.addServerOnlyAttribute("noWrap", pr.isNoWrap());
        }

        private static void convertShd(DOCXTcPr tcPr, TableCellNode node, TableCellStyle.Builder builder) {
            CTShd shd = tcPr.getShd();
            // Only a fill delivered as a byte array is decoded into the cell background; any other
            // fill type is logged and skipped, and the raw shd element is always kept.
            Optional.ofNullable(shd.getFill()).filter(x -> Util.isTypeSupported(log, x, byte[].class, "CTShd.getFill")).map(byte[].class::cast).map(Color::decode).ifPresent(builder::setBackground);
            node.addServerOnlyAttribute("shd", shd);
        }

        private static void convertTcBorders(DOCXTcPr tcPr, TableCellNode node, TableCellStyle.Builder builder) {
            // Climbs from tcPr to the cell, then its row, then its table to read the table-level
            // borders; a table without tblPr gives null, and only cell-level borders are then
            // used.
            CTTblBorders tblBorders = Optional.ofNullable(tcPr.getParent().getParent().getParent().getTblPr()).map(DOCXTblPr::getTblBorders).orElse(null);
            DOCXTcBorders borders = tcPr.getTcBorders();
            // Resolves each side in the order top, right, bottom, left. A border set on the cell
            // wins. Otherwise, with table borders present, the edge flags pick the table's outer
            // border or its inside border. Example: a middle cell with no own borders gets insideH
            // on top and bottom and insideV on left and right.
            DOCXBorder[] ibd = new DOCXBorder[4];
            // top, right, bottom, left
            // top
            if (borders != null && borders.getTop() != null) {
                ibd[0] = borders.getTop();
            } else if(tblBorders != null) {
                // The flag is set by TableConverter.preprocess only on cells of the first row.
                if (tcPr.getParent().getTempData(TDKey.TC_IS_FIRST_ROW) != null) {
                    ibd[0] = new DOCXBorder(tblBorders.getTop());
                } else {
                    ibd[0] = new DOCXBorder(tblBorders.getInsideH());
                }
            }
            // right
            if (borders != null && borders.getRight() != null) {
                ibd[1] = borders.getRight();
            } else if(tblBorders != null) {
                if (tcPr.getParent().getTempData(TDKey.TC_IS_LAST_COL) != null) {
                    ibd[1] = new DOCXBorder(tblBorders.getRight());
                } else {
                    ibd[1] = new DOCXBorder(tblBorders.getInsideV());
                }
            }
            // bottom
            if (borders != null && borders.getBottom() != null) {
                ibd[2] = borders.getBottom();
            } else if(tblBorders != null) {
                // For a restart cell whose merge reaches the bottom of the table, preprocess sets
                // this flag too, so the merged cell takes the table's bottom border rather than
                // insideH.
                if (tcPr.getParent().getTempData(TDKey.TC_IS_LAST_ROW) != null) {
                    ibd[2] = new DOCXBorder(tblBorders.getBottom());
                } else {
                    ibd[2] = new DOCXBorder(tblBorders.getInsideH());
                }
            }
            // left
            if (borders != null && borders.getLeft() != null) {
                ibd[3] = borders.getLeft();
            } else if(tblBorders != null) {
                if (tcPr.getParent().getTempData(TDKey.TC_IS_FIRST_COL) != null) {
                    ibd[3] = new DOCXBorder(tblBorders.getLeft());
                } else {
                    ibd[3] = new DOCXBorder(tblBorders.getInsideV());
                }
            }

            // convert
            TableCellStyle.Border[] obd = new TableCellStyle.Border[4];
            // Border sizes are in eighths of a point and are converted to px; a style with no
            // mapping becomes null, and a missing colour stays null rather than defaulting.
            for (int i = 0; i < 4; i++) {
                if (ibd[i] != null) {
                    obd[i] = new TableCellStyle.Border(
                            UnitUtil.eighthPtToPx(ibd[i].getSz()),
                            Optional.ofNullable(ibd[i].getVal()).map(DataConvertUtil.DOCX_TO_PLATE_BORDER_STYLE::get).orElse(null),
                            Optional.ofNullable(ibd[i].getColor()).map(Color::decode).orElse(null)
                    );
                }
            }

            // put into builder
            if (obd[0] != null) builder.setTopBorder(obd[0]);
            // Sides that resolved to nothing are not set, so they keep whatever the cell style
            // builder starts with.
            if (obd[1] != null) builder.setRightBorder(obd[1]);
            if (obd[2] != null) builder.setBottomBorder(obd[2]);
            if (obd[3] != null) builder.setLeftBorder(obd[3]);
        }

        private static void convertTcFitText(DOCXTcPr pr, TableCellNode node, TableCellStyle.Builder builder) {
            node.addServerOnlyAttribute("tcFitText", pr.isTcFitText());
        }

        private static void convertTcMar(DOCXTcPr pr, TableCellNode node, TableCellStyle.Builder builder) {
            node.addServerOnlyAttribute("tcMar", pr.getTcMar());
        }

        private static void convertTcW(DOCXTcPr pr, TableCellNode node, TableCellStyle.Builder builder) {
            node.addServerOnlyAttribute("tcW", pr.getTcW());
        }

        private static void convertTextDirection(DOCXTcPr pr, TableCellNode node, TableCellStyle.Builder builder) {
            node.addServerOnlyAttribute("textDirection", pr.getTextDirection());
        }

        private static void convertVAlign(DOCXTcPr pr, TableCellNode node, TableCellStyle.Builder builder) {
            node.addServerOnlyAttribute("vAlign", pr.getVAlign());
        }

        private static void convertVMerge(DOCXTcPr tcPr, TableCellNode node, TableCellStyle.Builder builder) {
            // Runs only for cells with a vMerge element. Restart cells carry the ROW_SPAN stored
            // by TableConverter.preprocess and get it as their row span; continuation cells were
            // already removed from their rows, so they never reach this handler.
            Optional.ofNullable(tcPr.getParent().getTempData(TDKey.ROW_SPAN)).map(Integer.class::cast).ifPresent(builder::setRowSpan);
        }
    }
}
