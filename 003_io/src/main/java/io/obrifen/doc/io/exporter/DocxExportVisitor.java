/*
 * Writes a DocumentModel tree into a Word .docx stream by walking it with a visitor. Before each
 * child is visited, its parent creates the matching DOCX element (paragraph, run, table, row,
 * cell, header or footer) and stores it on the child under TDKey.DOCX_ELEMENT. The child's visit
 * method then reads that element back and fills it. Nested converter classes copy imported
 * properties, kept as string-keyed server-only attributes, onto the DOCX property objects, then
 * apply values from the node's style over them. Tables are first rebuilt into a regular grid in
 * which row-spanned positions hold generated placeholder cells.
 */
package io.obrifen.doc.io.exporter;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.api.impl.node.BlockNode;
import io.obrifen.doc.api.impl.node.ContainerNode;
import io.obrifen.doc.api.impl.node.DefaultDocumentNodeFactory;
import io.obrifen.doc.api.impl.node.DocumentNodeVisitor;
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
import io.obrifen.doc.io.schema.docx.AbstractBody;
import io.obrifen.doc.io.schema.docx.DOCXBorder;
import io.obrifen.doc.io.schema.docx.DOCXDocument;
import io.obrifen.doc.io.schema.docx.DOCXFtr;
import io.obrifen.doc.io.schema.docx.DOCXHdr;
import io.obrifen.doc.io.schema.docx.DOCXP;
import io.obrifen.doc.io.schema.docx.DOCXPPr;
import io.obrifen.doc.io.schema.docx.DOCXR;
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
import io.obrifen.doc.io.schema.docx.utils.DataConvertUtil;
import io.obrifen.doc.io.schema.utils.UnitUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.poi.xwpf.model.XWPFHeaderFooterPolicy;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STVerticalAlignRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTCnf;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFitText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFramePr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHeight;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTInd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLanguage;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTNumPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPBdr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSpacing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTabStop;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTabs;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblCellMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblLook;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTUnderline;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTVMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STEm;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHighlightColor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJcTable;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblOverlap;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTextAlignment;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTextDirection;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STUnderline;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalJc;

/**
 * Serves as both the export entry point and the tree visitor. It has no fields, so every value
 * passed between steps lives in the nodes' server-only attributes, keyed by TDKey.
 */
class DocxExportVisitor implements Exportable, DocumentNodeVisitor<Void> {

    @Override
    public void export(DocumentModel model, OutputStream os) throws IOException {
        // The new document is attached to the root before accept because visit(RootNode) finds its
        // target only through that attribute. The stream is written to but not closed here.
        RootNode rootNode = model.getRoot();
        DOCXDocument document = new DOCXDocument(new XWPFDocument());
        rootNode.addServerOnlyAttribute(TDKey.DOCX_ELEMENT, document);
        rootNode.accept(this);
        document.write(os);
    }

    @Override
    public Void visit(RootNode rootNode) {
        DOCXDocument document = rootNode.getServerOnlyAttribute(TDKey.DOCX_ELEMENT);
        // Document-wide settings are written before any section content.
        DocumentConverter.convert(document, rootNode);
        List<SectionNode> sections = rootNode.getChildren();
        int n = sections.size();
        // The paragraphs and tables of every section go into the one document body in order.
        // Sections differ only in where their section properties end up.
        for (int i = 0; i < n; ++i) {
            // Reset for each section, so it only tracks the last paragraph of the current section.
            // Tables never update it.
            DOCXP lastP = null;
            SectionNode section = sections.get(i);
            for (BlockNode<?, ?> child : section.getChildren()) {
                // Block children that are neither paragraphs nor tables are skipped and produce
                // nothing.
                if (child instanceof ParagraphNode) {
                    DOCXP p = document.createParagraph();
                    child.addServerOnlyAttribute(TDKey.DOCX_ELEMENT, p);
                    child.accept(this);
                    lastP = p;
                }
                else if (child instanceof TableNode) {
                    child.addServerOnlyAttribute(TDKey.DOCX_ELEMENT, document.createTable());
                    child.accept(this);
                }
            }

            DOCXSectPr sectPr;
            // In OOXML a section that is not the last keeps its properties in the pPr of its final
            // paragraph, while the last section uses the body-level sectPr. With three sections,
            // sections 0 and 1 write into their own last paragraph and section 2 writes into the
            // document's sectPr.
            if (i != n - 1)
                sectPr = lastP.getPPr(true).getSectPr(true);
            else
                sectPr = document.getSectPr(true);
            // Runs after the section's body has been written, and needs this section's sectPr,
            // since headers and footers are created against it.
            SectionConverter.convert(sectPr, section, document, this);
        }
        return null;
    }

    @Override
    public Void visit(HeaderNode headerNode) {
        // Headers and footers share the container walk. Their DOCXHdr or DOCXFtr was attached by
        // SectionConverter before accept.
        return visitContainerNodes(headerNode);
    }

    @Override
    public Void visit(FooterNode footerNode) {
        return visitContainerNodes(footerNode);
    }

    @Override
    public Void visit(ParagraphNode blockNode) {
        DOCXP p = blockNode.getServerOnlyAttribute(TDKey.DOCX_ELEMENT);
        // preprocess has to run before convert. It stores PARAGRAPH_MIN_FONT_SIZE, which
        // convertProperties reads when it turns a line height into line spacing.
        ParagraphConverter.preprocess(blockNode);
        ParagraphConverter.convert(p, blockNode);
        List<InlineNode<?>> children = blockNode.getChildren();
        for (InlineNode<?> child : children) {
            // Only TextNode children produce output. Other inline nodes are passed over silently.
            if (child instanceof TextNode) {
                String text = ((TextNode)child).getText();
                // A null or empty text creates no run. Its style is written to the paragraph
                // mark's run properties through the DOCXP branch of
                // RunConverter.convertProperties, and no text is set.
                if (text == null || text.isEmpty()) {
                    RunConverter.convert(p, (TextNode)child);
                }
                else {
                    child.addServerOnlyAttribute(TDKey.DOCX_ELEMENT, p.createRun());
                    child.accept(this);
                }
            }
        }
        return null;
    }

    @Override
    public Void visit(TextNode spanNode) {
        // The run was created by the parent paragraph. RunConverter writes both its properties and
        // its text.
        DOCXR run = spanNode.getServerOnlyAttribute(TDKey.DOCX_ELEMENT);
        RunConverter.convert(run, spanNode);
        return null;
    }

    @Override
    public Void visit(TableNode tableNode) {
        DOCXTbl table = tableNode.getServerOnlyAttribute(TDKey.DOCX_ELEMENT);
        // convert must come first, so that table.getWidths returns the widths preprocess needs.
        // The rows visited below are the grid rows preprocess returns, not the node's own
        // children.
        TableConverter.convert(table, tableNode);
        List<TableRowNode> children = TableConverter.preprocess(tableNode, table);
        int n = children.size();
        for (int i = 0; i < n; ++i) {
            TableRowNode child = children.get(i);
            // Rows already present in the DOCX table are reused by index, and only missing ones
            // are created, so the table ends with at least n rows.
            DOCXTr row = table.getTableRow(i);
            if (row == null)
                row = table.createTableRow();
            child.addServerOnlyAttribute(TDKey.DOCX_ELEMENT, row);
            child.accept(this);
        }
        return null;
    }

    @Override
    public Void visit(TableRowNode rowNode) {
        DOCXTr row = rowNode.getServerOnlyAttribute(TDKey.DOCX_ELEMENT);
        // Row properties are written first. After clearTableCells, exactly one DOCX cell is
        // created per cell node, placeholders from preprocess included.
        TableRowConverter.convert(row, rowNode);
        row.clearTableCells();
        List<TableCellNode> children = rowNode.getChildren();
        for (TableCellNode child : children) {
            child.addServerOnlyAttribute(TDKey.DOCX_ELEMENT, row.createTableCell());
            child.accept(this);
        }
        return null;
    }

    @Override
    public Void visit(TableCellNode cellNode) {
        DOCXTc cell = cellNode.getServerOnlyAttribute(TDKey.DOCX_ELEMENT);
        // Cell properties come first. When the node has children, the paragraph at index 0 of the
        // DOCX cell is removed before they are appended. A cell node with no children leaves the
        // DOCX cell's paragraphs as they are.
        TableCellConverter.convert(cell, cellNode);
        List<BlockNode<?, ?>> children = cellNode.getChildren();
        if (!children.isEmpty())
            cell.getXWPF().removeParagraph(0);
        return visitContainerNodes(cellNode);
    }

    /**
     * Shared by headers, footers and cells. The attached element is used as an AbstractBody, and
     * each paragraph or table child gets a new element created in that body before it is visited.
     * Unlike visit(RootNode), it does no section bookkeeping.
     */
    private Void visitContainerNodes(ContainerNode<?, ?> containerNode) {
        AbstractBody body = containerNode.getServerOnlyAttribute(TDKey.DOCX_ELEMENT);
        for (BlockNode<?, ?> child : containerNode.getChildren()) {
            if (child instanceof ParagraphNode) {
                child.addServerOnlyAttribute(TDKey.DOCX_ELEMENT, body.createParagraph());
                child.accept(this);
            }
            else if (child instanceof TableNode) {
                child.addServerOnlyAttribute(TDKey.DOCX_ELEMENT, body.createTable());
                child.accept(this);
            }
        }
        return null;
    }

    /**
     * Copies document-level settings that were kept on the root under string keys.
     */
    private static class DocumentConverter {
        private static void convert(DOCXDocument document, RootNode node) {
            // The flag is only written when the attribute exists, so a document without it keeps
            // the settings default. The value must be a Boolean for the cast to succeed.
            Object evenAndOddHeaders = node.getServerOnlyAttribute("settings.xml:evenAndOddHeaders");
            if (evenAndOddHeaders != null)
                document.getSettings().setEvenAndOddHeaders((Boolean)evenAndOddHeaders);
        }
    }

    /**
     * Writes one section's page setup into the given sectPr and builds its headers and footers.
     */
    private static class SectionConverter {
        private static void convert(DOCXSectPr sectPr, SectionNode node, DOCXDocument document, DocxExportVisitor visitor) {
            SectionStyle style = node.getStyle();
            // Page size and margins come from the style in centimetres and are converted to twips.
            // Optional.of never yields an empty Optional, so these six setters run for every
            // section.
            Optional.of(style.getPageWidth()).map(UnitUtil::cmToTwip).ifPresent(sectPr::setPageWidth);
            Optional.of(style.getPageHeight()).map(UnitUtil::cmToTwip).ifPresent(sectPr::setPageHeight);
            Optional.of(style.getMarginTop()).map(UnitUtil::cmToTwip).ifPresent(sectPr::setMarginTop);
            Optional.of(style.getMarginRight()).map(UnitUtil::cmToTwip).ifPresent(sectPr::setMarginRight);
            Optional.of(style.getMarginBottom()).map(UnitUtil::cmToTwip).ifPresent(sectPr::setMarginBottom);
            Optional.of(style.getMarginLeft()).map(UnitUtil::cmToTwip).ifPresent(sectPr::setMarginLeft);
            // The header and footer distances and titlePg are only set when their attributes
            // exist. They are passed on as Double and Boolean without any unit conversion.
            Optional.ofNullable(node.getServerOnlyAttribute("pgMar:header")).map(Double.class::cast).ifPresent(sectPr::setHeaderFromTop);
            Optional.ofNullable(node.getServerOnlyAttribute("pgMar:footer")).map(Double.class::cast).ifPresent(sectPr::setFooterFromBottom);
            Optional.ofNullable(node.getServerOnlyAttribute("titlePg")).map(Boolean.class::cast).ifPresent(sectPr::setTitlePg);

            // The policy is built on this section's own CT sectPr, so headers and footers created
            // through it belong to this section.
            XWPFHeaderFooterPolicy policy = new XWPFHeaderFooterPolicy(document.getXWPF(), sectPr.getCT());

            // Each page type gets a header only when the section node has one for it. The element
            // is attached before accept so that visit(HeaderNode) can fill it through
            // visitContainerNodes.
            if (node.getHeader(PageType.FIRST) != null) {
                HeaderNode hdrNode = node.getHeader(PageType.FIRST);
                DOCXHdr hdr = new DOCXHdr(policy.createHeader(XWPFHeaderFooterPolicy.FIRST));
                hdrNode.addServerOnlyAttribute(TDKey.DOCX_ELEMENT, hdr);
                hdrNode.accept(visitor);
            }
            if (node.getHeader(PageType.DEFAULT) != null) {
                HeaderNode hdrNode = node.getHeader(PageType.DEFAULT);
                DOCXHdr hdr = new DOCXHdr(policy.createHeader(XWPFHeaderFooterPolicy.DEFAULT));
                hdrNode.addServerOnlyAttribute(TDKey.DOCX_ELEMENT, hdr);
                hdrNode.accept(visitor);
            }
            if (node.getHeader(PageType.EVEN) != null) {
                HeaderNode hdrNode = node.getHeader(PageType.EVEN);
                DOCXHdr hdr = new DOCXHdr(policy.createHeader(XWPFHeaderFooterPolicy.EVEN));
                hdrNode.addServerOnlyAttribute(TDKey.DOCX_ELEMENT, hdr);
                hdrNode.accept(visitor);
            }

            // Footers follow the same pattern as headers, one per page type present: FIRST,
            // DEFAULT, then EVEN.
            if (node.getFooter(PageType.FIRST) != null) {
                FooterNode ftrNode = node.getFooter(PageType.FIRST);
                DOCXFtr ftr = new DOCXFtr(policy.createFooter(XWPFHeaderFooterPolicy.FIRST));
                ftrNode.addServerOnlyAttribute(TDKey.DOCX_ELEMENT, ftr);
                ftrNode.accept(visitor);
            }
            if (node.getFooter(PageType.DEFAULT) != null) {
                FooterNode ftrNode = node.getFooter(PageType.DEFAULT);
                DOCXFtr ftr = new DOCXFtr(policy.createFooter(XWPFHeaderFooterPolicy.DEFAULT));
                ftrNode.addServerOnlyAttribute(TDKey.DOCX_ELEMENT, ftr);
                ftrNode.accept(visitor);
            }
            if (node.getFooter(PageType.EVEN) != null) {
                FooterNode ftrNode = node.getFooter(PageType.EVEN);
                DOCXFtr ftr = new DOCXFtr(policy.createFooter(XWPFHeaderFooterPolicy.EVEN));
                ftrNode.addServerOnlyAttribute(TDKey.DOCX_ELEMENT, ftr);
                ftrNode.accept(visitor);
            }
        }
    }

    /**
     * Writes paragraph properties. Imported pPr values stored under string keys go first, then
     * values derived from the ParagraphStyle, which win wherever both touch the same field.
     */
    private static class ParagraphConverter {
        private static void convert(DOCXP p, ParagraphNode node) {
            ParagraphStyle style = node.getStyle();
            convertProperties(p, node, style);
        }

        private static void convertProperties(DOCXP p, ParagraphNode node, ParagraphStyle style) {
            DOCXPPr pPr = p.getPPr(true);
            // Each string key of the node's server-only attributes that appears in _prMap is
            // passed to its handler with its value. Other keys, including every TDKey entry, are
            // ignored.
            Map<Object, Object> soa = node.getServerOnlyAttributes();
            //@formatter:off
            soa.entrySet().stream()
                .filter(me -> me.getKey() instanceof String)
                .forEach(me -> {
                    Optional.ofNullable(_prMap.get(me.getKey()))
                            .ifPresent(consumer -> consumer.accept(pPr, style, me.getValue()));
                });
            //@formatter:on
            if (style.getIndent() > 0) {
                // Reuses an ind element that an imported "ind" already set, so only its left value
                // is replaced and the other indent fields survive. The level count is multiplied
                // by DOCX_P_IND_LEFT pixels, converted to twips and truncated to a whole number.
                // For level 2 the left indent is the twip value of 2 × DOCX_P_IND_LEFT.
                CTInd ctInd = pPr.getCT().isSetInd() ? pPr.getInd() : pPr.getCT().addNewInd();
                Optional.of(style.getIndent())
                        .map(x -> x * DataConvertUtil.DOCX_P_IND_LEFT) // default indent spacing of each level
                        .map(UnitUtil::pxToTwip)
                        .map(Double::longValue)
                        .map(BigInteger::valueOf)
                        .ifPresent(ctInd::setLeft);
            }
            // Only line heights above 1 are written. A value of 1 or below leaves any imported
            // spacing untouched.
            if (style.getLineHeight() > 1) {
                // Reuses any spacing element copied by convertSpacing, replacing only its line
                // value. The line comes from the smallest font size in the paragraph, so a
                // paragraph that mixes sizes is spaced from its smallest one.
                CTSpacing ctSpacing = pPr.getCT().isSetSpacing() ? pPr.getSpacing() : pPr.getCT().addNewSpacing();
                Optional.of(style.getLineHeight())
                        .map(lh -> DataConvertUtil.lineHeightToLineSpacing(
                                lh, (Double)node.getServerOnlyAttribute(TDKey.PARAGRAPH_MIN_FONT_SIZE)))
                        .ifPresent(ctSpacing::setLine);
            }

            // An alignment without an entry in the mapping sets nothing, so an imported jc stays
            // in place.
            STJc.Enum stJc = DataConvertUtil.PLATE_TO_DOCX_PARAGRAPH_ALIGN.get(style.getAlign());
            if (stJc != null)
                pPr.setJc(stJc);
        }

        /**
         * Maps an imported pPr element name to the handler that writes it. It is filled once in
         * the static block and only read afterwards. Each handler casts the value to the type it
         * expects, so a value of another type under one of these keys fails with
         * ClassCastException.
         */
        private static final Map<String, TriConsumer<DOCXPPr, ParagraphStyle, Object>> _prMap = new HashMap<>();
        static {
            //@formatter:off
            _prMap.put("adjustRightInd", ParagraphConverter::convertAdjustRightInd);
            _prMap.put("autoSpaceDE", ParagraphConverter::convertAutoSpaceDE);
            _prMap.put("autoSpaceDN", ParagraphConverter::convertAutoSpaceDN);
            _prMap.put("bidi", ParagraphConverter::convertBidi);
            _prMap.put("cnfStyle", ParagraphConverter::convertCnfStyle);
            _prMap.put("contextualSpacing", ParagraphConverter::convertContextualSpacing);
            _prMap.put("divId", ParagraphConverter::convertDivId);
            _prMap.put("framePr", ParagraphConverter::convertFramePr);
            _prMap.put("ind", ParagraphConverter::convertInd);
            _prMap.put("jc", ParagraphConverter::convertJc);
            _prMap.put("keepLines", ParagraphConverter::convertKeepLines);
            _prMap.put("keepNext", ParagraphConverter::convertKeepNext);
            _prMap.put("kinsoku", ParagraphConverter::convertKinsoku);
            _prMap.put("mirrorIndents", ParagraphConverter::convertMirrorIndents);
            _prMap.put("numPr", ParagraphConverter::convertNumPr);
            _prMap.put("outlineLvl", ParagraphConverter::convertOutlineLvl);
            _prMap.put("overflowPunct", ParagraphConverter::convertOverflowPunct);
            _prMap.put("pageBreakBefore", ParagraphConverter::convertPageBreakBefore);
            _prMap.put("pBdr", ParagraphConverter::convertPBdr);
            _prMap.put("pStyle", ParagraphConverter::convertPStyle);
            _prMap.put("shd", ParagraphConverter::convertShd);
            _prMap.put("snapToGrid", ParagraphConverter::convertSnapToGrid);
            _prMap.put("spacing", ParagraphConverter::convertSpacing);
            _prMap.put("suppressAutoHyphens", ParagraphConverter::convertSuppressAutoHyphens);
            _prMap.put("suppressLineNumbers", ParagraphConverter::convertSuppressLineNumbers);
            _prMap.put("suppressOverlap", ParagraphConverter::convertSuppressOverlap);
            _prMap.put("tabs", ParagraphConverter::convertTabs);
            _prMap.put("textAlignment", ParagraphConverter::convertTextAlignment);
            _prMap.put("textDirection", ParagraphConverter::convertTextDirection);
            _prMap.put("topLinePunct", ParagraphConverter::convertTopLinePunct);
            _prMap.put("widowControl", ParagraphConverter::convertWidowControl);
            _prMap.put("wordWrap", ParagraphConverter::convertWordWrap);
            //@formatter:on
        }

        /**
         * Finds the smallest font size, in half points, among the paragraph's text children and
         * stores it on the paragraph. A span of size 0 counts as DOCX_DEF_FS. A paragraph with no
         * text children also gets DOCX_DEF_FS, because Double.MAX_VALUE is left over to mark that
         * no span was seen. For spans of 20 and 28 half points, the stored value is 20.
         */
        private static void preprocess(ParagraphNode blockNode) {
            List<InlineNode<?>> children = blockNode.getChildren();
            double minFontSize = Double.MAX_VALUE;
            for (InlineNode<?> child : children) {
                if (child instanceof TextNode) {
                    TextNode spanNode = (TextNode)child;
                    TextStyle style = spanNode.getStyle();
                    double fontSize = UnitUtil.pxToHalfPt(style.getFontSize());
                    if (fontSize == 0)
                        fontSize = DataConvertUtil.DOCX_DEF_FS; //24 -> 12pt
                    minFontSize = Math.min(minFontSize, fontSize);
                }
            }
            minFontSize = minFontSize != Double.MAX_VALUE ? minFontSize : DataConvertUtil.DOCX_DEF_FS;
            blockNode.addServerOnlyAttribute(TDKey.PARAGRAPH_MIN_FONT_SIZE, minFontSize);
        }

        // Convert Methods

        private static void convertAdjustRightInd(DOCXPPr pr, ParagraphStyle style, Object data) {
            // Flag handlers like this pass the imported value straight to the matching pPr setter
            // and ignore the style argument.
            pr.setAdjustRightInd((Boolean)data);
        }

        private static void convertAutoSpaceDE(DOCXPPr pr, ParagraphStyle style, Object data) {
            pr.setAutoSpaceDE((Boolean)data);
        }

        private static void convertAutoSpaceDN(DOCXPPr pr, ParagraphStyle style, Object data) {
            pr.setAutoSpaceDN((Boolean)data);
        }

        private static void convertBidi(DOCXPPr pr, ParagraphStyle style, Object data) {
            pr.setBidi((Boolean)data);
        }

        private static void convertCnfStyle(DOCXPPr pr, ParagraphStyle style, Object data) {
            // Object-valued handlers do not attach the imported object itself. They build a new
            // CTCnf and copy into it only the attributes that are non-null on the imported one, so
            // absent attributes stay unset instead of being written empty.
            CTCnf o = (CTCnf)data;
            CTCnf cnfStyle = CTCnf.Factory.newInstance();
            //@formatter:off
            Optional.ofNullable(o.getVal()).ifPresent(cnfStyle::setVal);
            Optional.ofNullable(o.getFirstRow()).ifPresent(cnfStyle::setFirstRow);
            Optional.ofNullable(o.getLastRow()).ifPresent(cnfStyle::setLastRow);
            Optional.ofNullable(o.getFirstColumn()).ifPresent(cnfStyle::setFirstColumn);
            Optional.ofNullable(o.getLastColumn()).ifPresent(cnfStyle::setLastColumn);
            Optional.ofNullable(o.getOddVBand()).ifPresent(cnfStyle::setOddVBand);
            Optional.ofNullable(o.getEvenVBand()).ifPresent(cnfStyle::setEvenVBand);
            Optional.ofNullable(o.getOddHBand()).ifPresent(cnfStyle::setOddHBand);
            Optional.ofNullable(o.getEvenHBand()).ifPresent(cnfStyle::setEvenHBand);
            Optional.ofNullable(o.getFirstRowFirstColumn()).ifPresent(cnfStyle::setFirstRowFirstColumn);
            Optional.ofNullable(o.getFirstRowLastColumn()).ifPresent(cnfStyle::setFirstRowLastColumn);
            Optional.ofNullable(o.getLastRowFirstColumn()).ifPresent(cnfStyle::setLastRowFirstColumn);
            Optional.ofNullable(o.getLastRowLastColumn()).ifPresent(cnfStyle::setLastRowLastColumn);
            //@formatter:on
            pr.setCnfStyle(cnfStyle);
        }

        private static void convertContextualSpacing(DOCXPPr pr, ParagraphStyle style, Object data) {
            pr.setContextualSpacing((Boolean)data);
        }

        private static void convertDivId(DOCXPPr pr, ParagraphStyle style, Object data) {
            pr.setDivId((Long)data);
        }

        private static void convertFramePr(DOCXPPr pr, ParagraphStyle style, Object data) {
            // Uses the same copy pattern as convertCnfStyle for the frame's position, size, anchor
            // and wrap attributes.
            CTFramePr o = (CTFramePr)data;
            CTFramePr framePr = CTFramePr.Factory.newInstance();
            //@formatter:off
            Optional.ofNullable(o.getAnchorLock()).ifPresent(framePr::setAnchorLock);
            Optional.ofNullable(o.getDropCap()).ifPresent(framePr::setDropCap);
            Optional.ofNullable(o.getH()).ifPresent(framePr::setH);
            Optional.ofNullable(o.getHAnchor()).ifPresent(framePr::setHAnchor);
            Optional.ofNullable(o.getHRule()).ifPresent(framePr::setHRule);
            Optional.ofNullable(o.getHSpace()).ifPresent(framePr::setHSpace);
            Optional.ofNullable(o.getLines()).ifPresent(framePr::setLines);
            Optional.ofNullable(o.getVAnchor()).ifPresent(framePr::setVAnchor);
            Optional.ofNullable(o.getVSpace()).ifPresent(framePr::setVSpace);
            Optional.ofNullable(o.getW()).ifPresent(framePr::setW);
            Optional.ofNullable(o.getWrap()).ifPresent(framePr::setWrap);
            Optional.ofNullable(o.getX()).ifPresent(framePr::setX);
            Optional.ofNullable(o.getXAlign()).ifPresent(framePr::setXAlign);
            Optional.ofNullable(o.getY()).ifPresent(framePr::setY);
            Optional.ofNullable(o.getYAlign()).ifPresent(framePr::setYAlign);
            //@formatter:on
            pr.setFramePr(framePr);
        }

        private static void convertInd(DOCXPPr pr, ParagraphStyle style, Object data) {
            // Replaces any earlier ind with a fresh copy. convertProperties may afterwards
            // overwrite its left value from the style indent.
            CTInd o = (CTInd)data;
            CTInd ind = CTInd.Factory.newInstance();
            //@formatter:off
            Optional.ofNullable(o.getEnd()).ifPresent(ind::setEnd);
            Optional.ofNullable(o.getEndChars()).ifPresent(ind::setEndChars);
            Optional.ofNullable(o.getFirstLine()).ifPresent(ind::setFirstLine);
            Optional.ofNullable(o.getFirstLineChars()).ifPresent(ind::setFirstLineChars);
            Optional.ofNullable(o.getHanging()).ifPresent(ind::setHanging);
            Optional.ofNullable(o.getHangingChars()).ifPresent(ind::setHangingChars);
            Optional.ofNullable(o.getLeft()).ifPresent(ind::setLeft);
            Optional.ofNullable(o.getLeftChars()).ifPresent(ind::setLeftChars);
            Optional.ofNullable(o.getRight()).ifPresent(ind::setRight);
            Optional.ofNullable(o.getRightChars()).ifPresent(ind::setRightChars);
            Optional.ofNullable(o.getStart()).ifPresent(ind::setStart);
            Optional.ofNullable(o.getStartChars()).ifPresent(ind::setStartChars);
            //@formatter:on
            pr.setInd(ind);
        }

        private static void convertJc(DOCXPPr pr, ParagraphStyle style, Object data) {
            pr.setJc((STJc.Enum)data);
        }

        private static void convertKeepLines(DOCXPPr pr, ParagraphStyle style, Object data) {
            pr.setKeepLines((Boolean)data);
        }

        private static void convertKeepNext(DOCXPPr pr, ParagraphStyle style, Object data) {
            pr.setKeepNext((Boolean)data);
        }

        private static void convertKinsoku(DOCXPPr pr, ParagraphStyle style, Object data) {
            pr.setKinsoku((Boolean)data);
        }

        private static void convertMirrorIndents(DOCXPPr pr, ParagraphStyle style, Object data) {
            pr.setMirrorIndents((Boolean)data);
        }

        private static void convertNumPr(DOCXPPr pr, ParagraphStyle style, Object data) {
            // Copies the list level, list id and revision markers of the imported numbering
            // reference.
            CTNumPr o = (CTNumPr)data;
            CTNumPr numPr = CTNumPr.Factory.newInstance();
            //@formatter:off
            Optional.ofNullable(o.getIlvl()).ifPresent(numPr::setIlvl);
            Optional.ofNullable(o.getIns()).ifPresent(numPr::setIns);
            Optional.ofNullable(o.getNumberingChange()).ifPresent(numPr::setNumberingChange);
            Optional.ofNullable(o.getNumId()).ifPresent(numPr::setNumId);
            //@formatter:on
            pr.setNumPr(numPr);
        }

        private static void convertOutlineLvl(DOCXPPr pr, ParagraphStyle style, Object data) {
            // Outline level and divId arrive as Long for paragraphs.
            pr.setOutlineLvl((Long)data);
        }

        private static void convertOverflowPunct(DOCXPPr pr, ParagraphStyle style, Object data) {
            pr.setOverflowPunct((Boolean)data);
        }

        private static void convertPageBreakBefore(DOCXPPr pr, ParagraphStyle style, Object data) {
            pr.setPageBreakBefore((Boolean)data);
        }

        private static void convertPBdr(DOCXPPr pr, ParagraphStyle style, Object data) {
            // Each of the six border sides is copied only when it is present on the imported
            // element.
            CTPBdr o = (CTPBdr)data;
            CTPBdr pBdr = CTPBdr.Factory.newInstance();
            //@formatter:off
            Optional.ofNullable(o.getTop()).ifPresent(pBdr::setTop);
            Optional.ofNullable(o.getBottom()).ifPresent(pBdr::setBottom);
            Optional.ofNullable(o.getLeft()).ifPresent(pBdr::setLeft);
            Optional.ofNullable(o.getRight()).ifPresent(pBdr::setRight);
            Optional.ofNullable(o.getBetween()).ifPresent(pBdr::setBetween);
            Optional.ofNullable(o.getBar()).ifPresent(pBdr::setBar);
            //@formatter:on
            pr.setPBdr(pBdr);
        }

        private static void convertPStyle(DOCXPPr pr, ParagraphStyle style, Object data) {
            pr.setPStyle((String)data);
        }

        private static void convertShd(DOCXPPr pr, ParagraphStyle style, Object data) {
            // Shading is copied attribute by attribute, covering plain colors as well as theme
            // colors with their shade and tint.
            CTShd o = (CTShd)data;
            CTShd shd = CTShd.Factory.newInstance();
            //@formatter:off
            Optional.ofNullable(o.getColor()).ifPresent(shd::setColor);
            Optional.ofNullable(o.getFill()).ifPresent(shd::setFill);
            Optional.ofNullable(o.getVal()).ifPresent(shd::setVal);
            Optional.ofNullable(o.getThemeColor()).ifPresent(shd::setThemeColor);
            Optional.ofNullable(o.getThemeFill()).ifPresent(shd::setThemeFill);
            Optional.ofNullable(o.getThemeFillShade()).ifPresent(shd::setThemeFillShade);
            Optional.ofNullable(o.getThemeFillTint()).ifPresent(shd::setThemeFillTint);
            Optional.ofNullable(o.getThemeShade()).ifPresent(shd::setThemeShade);
            Optional.ofNullable(o.getThemeTint()).ifPresent(shd::setThemeTint);
            //@formatter:on
            pr.setShd(shd);
        }

        private static void convertSnapToGrid(DOCXPPr pr, ParagraphStyle style, Object data) {
            pr.setSnapToGrid((Boolean)data);
        }

        private static void convertSpacing(DOCXPPr pr, ParagraphStyle style, Object data) {
            // Runs during dispatch, before convertProperties handles line height. That later step
            // reuses this element and overwrites only line when the style's line height is above
            // 1.
            CTSpacing o = (CTSpacing)data;
            CTSpacing spacing = CTSpacing.Factory.newInstance();
            //@formatter:off
            Optional.ofNullable(o.getAfter()).ifPresent(spacing::setAfter);
            Optional.ofNullable(o.getAfterAutospacing()).ifPresent(spacing::setAfterAutospacing);
            Optional.ofNullable(o.getAfterLines()).ifPresent(spacing::setAfterLines);
            Optional.ofNullable(o.getBefore()).ifPresent(spacing::setBefore);
            Optional.ofNullable(o.getBeforeAutospacing()).ifPresent(spacing::setBeforeAutospacing);
            Optional.ofNullable(o.getBeforeLines()).ifPresent(spacing::setBeforeLines);
            Optional.ofNullable(o.getLine()).ifPresent(spacing::setLine);
            Optional.ofNullable(o.getLineRule()).ifPresent(spacing::setLineRule);
            //@formatter:on
            pr.setSpacing(spacing);
        }

        private static void convertSuppressAutoHyphens(DOCXPPr pr, ParagraphStyle style, Object data) {
            pr.setSuppressAutoHyphens((Boolean)data);
        }

        private static void convertSuppressLineNumbers(DOCXPPr pr, ParagraphStyle style, Object data) {
            pr.setSuppressLineNumbers((Boolean)data);
        }

        private static void convertSuppressOverlap(DOCXPPr pr, ParagraphStyle style, Object data) {
            pr.setSuppressOverlap((Boolean)data);
        }

        private static void convertTabs(DOCXPPr pr, ParagraphStyle style, Object data) {
            // Tab stops are copied one by one in their imported order, each with only its present
            // val, pos and leader. An imported tabs element with no stops yields an empty tabs
            // element.
            CTTabs o = (CTTabs)data;
            CTTabs tabs = CTTabs.Factory.newInstance();
            int n = o.sizeOfTabArray();
            for (int i = 0; i < n; ++i) {
                CTTabStop oo = o.getTabArray(i);
                CTTabStop tab = tabs.addNewTab();
                //@formatter:off
                Optional.ofNullable(oo.getVal()).ifPresent(tab::setVal);
                Optional.ofNullable(oo.getPos()).ifPresent(tab::setPos);
                Optional.ofNullable(oo.getLeader()).ifPresent(tab::setLeader);
                //@formatter:on
            }
            pr.setTabs(tabs);
        }

        private static void convertTextAlignment(DOCXPPr pr, ParagraphStyle style, Object data) {
            // Enum-valued handlers such as this one and convertTextDirection set the imported enum
            // constant unchanged.
            pr.setTextAlignment((STTextAlignment.Enum)data);
        }

        private static void convertTextDirection(DOCXPPr pr, ParagraphStyle style, Object data) {
            pr.setTextDirection((STTextDirection.Enum)data);
        }

        private static void convertTopLinePunct(DOCXPPr pr, ParagraphStyle style, Object data) {
            pr.setTopLinePunct((Boolean)data);
        }

        private static void convertWidowControl(DOCXPPr pr, ParagraphStyle style, Object data) {
            pr.setWidowControl((Boolean)data);
        }

        private static void convertWordWrap(DOCXPPr pr, ParagraphStyle style, Object data) {
            pr.setWordWrap((Boolean)data);
        }
    }

    /**
     * Used for real runs and also for the paragraph mark when a text node is empty. Only a DOCXR
     * receives text.
     */
    private static class RunConverter {
        private static void convert(IDOCXRPrHolder rprh, TextNode node) {
            TextStyle style = node.getStyle();
            convertProperties(rprh, node, style);
            if (rprh instanceof DOCXR) {
                convertText((DOCXR)rprh, node, style);
            }
        }

        private static void convertProperties(IDOCXRPrHolder rprh, TextNode node, TextStyle style) {
            IDOCXRPr rPr;
            // Picks the rPr to write to: the paragraph mark's rPr inside pPr for a paragraph, or
            // the run's own rPr for a run. Any other holder type is rejected with
            // IllegalArgumentException.
            if (rprh instanceof DOCXP)
                rPr = ((DOCXP)rprh).getPPr(true).getRPr(true);
            else if (rprh instanceof DOCXR)
                rPr = ((DOCXR)rprh).getRPr(true);
            else
                throw new IllegalArgumentException("Unsupported IRPrHolder: "+rprh.getClass().getName());

            // Imported rPr entries are dispatched first through _prMap in the same way as for
            // paragraphs, so the style checks below can overwrite them.
            Map<Object, Object> soa = node.getServerOnlyAttributes();
            //@formatter:off
            soa.entrySet().stream()
                .filter(me -> me.getKey() instanceof String)
                .forEach(me -> {
                    Optional.ofNullable(_prMap.get(me.getKey()))
                            .ifPresent(consumer -> consumer.accept(rPr, style, me.getValue()));
                });
            //@formatter:on

            if (style.isBold()) {
                // Style flags only ever turn bold on. A non-bold style leaves an imported b value
                // as it was, and the same holds for italic and strikethrough below.
                rPr.setB(true);
            }
            if (style.getColor() != null) {
                // Reuses an imported color element, so theme attributes copied by convertColor
                // stay and only val is replaced with the style's color bytes.
                CTColor ctColor = rPr.getColor();
                if (ctColor == null)
                    ctColor = CTColor.Factory.newInstance();
                Optional.ofNullable(style.getColor())
                        .map(Color::toBytes)
                        .ifPresent(ctColor::setVal);
                rPr.setColor(ctColor);
            }
            if (style.getBackgroundColor() != null) {
                // The background color's hex string is looked up in PLATE_TO_DOCX_TEXT_BG_COLOR. A
                // color without an entry writes no highlight, because highlight only takes the
                // named colors of its enum.
                Optional.ofNullable(style.getBackgroundColor())
                        .map(Color::toHexString)
                        .map(DataConvertUtil.PLATE_TO_DOCX_TEXT_BG_COLOR::get)
                        .ifPresent(rPr::setHighlight);
            }
            if (style.isItalic()) {
                rPr.setI(true);
            }
            if (style.getFontFamily() != null) {
                // Only the ascii slot is set from the font family. The eastAsia, hAnsi and cs
                // slots of an imported rFonts are kept.
                CTFonts ctFonts = rPr.getRFonts();
                if (ctFonts == null)
                    ctFonts = CTFonts.Factory.newInstance();
                ctFonts.setAscii(style.getFontFamily());
                rPr.setRFonts(ctFonts);
            }
            if (style.isStrikethrough()) {
                rPr.setStrike(true);
            }
            // An underline with no imported "u" to copy (set in the editor) is written single.
            if (style.isUnderline() && rPr.getU() == null) {
                CTUnderline u = CTUnderline.Factory.newInstance();
                u.setVal(STUnderline.SINGLE);
                rPr.setU(u);
            }
            // A size of 0 or below means no explicit size and leaves any imported sz in place.
            // Otherwise the pixel size is written in half points.
            if (style.getFontSize() > 0) {
                Optional.of(style.getFontSize())
                        .map(UnitUtil::pxToHalfPt)
                        .ifPresent(rPr::setSz);
            }
            // Subscript is checked first, so a style marked as both subscript and superscript is
            // written as subscript.
            if (style.isSubscript()) {
                rPr.setVertAlign(STVerticalAlignRun.SUBSCRIPT);
            }
            else if (style.isSuperscript()) {
                rPr.setVertAlign(STVerticalAlignRun.SUPERSCRIPT);
            }
        }

        private static void convertText(DOCXR r, TextNode node, TextStyle style) {
            // Sets the node's text on the run. Only called for non-empty text, since empty text
            // never gets a run.
            r.setText(node.getText());
        }

        /**
         * Maps an imported rPr element name to its handler, following the same rules as the
         * paragraph table.
         */
        private static final Map<String, TriConsumer<IDOCXRPr, TextStyle, Object>> _prMap = new HashMap<>();
        static {
            //@formatter:off
            _prMap.put("b", RunConverter::convertB);
            _prMap.put("bCs", RunConverter::convertBCs);
            _prMap.put("bdr", RunConverter::convertBdr);
            _prMap.put("caps", RunConverter::convertCaps);
            _prMap.put("color", RunConverter::convertColor);
            _prMap.put("cs", RunConverter::convertCs);
            _prMap.put("dstrike", RunConverter::convertDstrike);
            _prMap.put("em", RunConverter::convertEm);
            _prMap.put("emboss", RunConverter::convertEmboss);
            _prMap.put("fitText", RunConverter::convertFitText);
            _prMap.put("highlight", RunConverter::convertHighlight);
            _prMap.put("i", RunConverter::convertI);
            _prMap.put("iCs", RunConverter::convertICs);
            _prMap.put("imprint", RunConverter::convertImprint);
            _prMap.put("kern", RunConverter::convertKern);
            _prMap.put("lang", RunConverter::convertLang);
            _prMap.put("noProof", RunConverter::convertNoProof);
            _prMap.put("oMath", RunConverter::convertOMath);
            _prMap.put("outline", RunConverter::convertOutline);
            _prMap.put("position", RunConverter::convertPosition);
            _prMap.put("rFonts", RunConverter::convertRFonts);
            _prMap.put("rStyle", RunConverter::convertRStyle);
            _prMap.put("rtl", RunConverter::convertRtl);
            _prMap.put("shadow", RunConverter::convertShadow);
            _prMap.put("shd", RunConverter::convertShd);
            _prMap.put("smallCaps", RunConverter::convertSmallCaps);
            _prMap.put("snapToGrid", RunConverter::convertSnapToGrid);
            _prMap.put("spacing", RunConverter::convertSpacing);
            _prMap.put("specVanish", RunConverter::convertSpecVanish);
            _prMap.put("strike", RunConverter::convertStrike);
            _prMap.put("sz", RunConverter::convertSz);
            _prMap.put("szCs", RunConverter::convertSzCs);
            _prMap.put("u", RunConverter::convertU);
            _prMap.put("vanish", RunConverter::convertVanish);
            _prMap.put("vertAlign", RunConverter::convertVertAlign);
            _prMap.put("w", RunConverter::convertW);
            _prMap.put("webHidden", RunConverter::convertWebHidden);
            //@formatter:on
        }

        // Convert Methods

        private static void convertB(IDOCXRPr pr, TextStyle style, Object data) {
            // Imported bold is applied here. convertProperties can later set it to true from the
            // style but never clears it.
            pr.setB((Boolean)data);
        }

        private static void convertBCs(IDOCXRPr pr, TextStyle style, Object data) {
            pr.setBCs((Boolean)data);
        }

        private static void convertBdr(IDOCXRPr pr, TextStyle style, Object data) {
            // The border is passed on as the DOCXBorder object stored on the node, not rebuilt.
            pr.setBdr((DOCXBorder)data);
        }

        private static void convertCaps(IDOCXRPr pr, TextStyle style, Object data) {
            pr.setCaps((Boolean)data);
        }

        private static void convertColor(IDOCXRPr pr, TextStyle style, Object data) {
            // Copies val plus the theme color, shade and tint. convertProperties then replaces val
            // when the style has a color.
            CTColor o = (CTColor)data;
            CTColor color = CTColor.Factory.newInstance();
            //@formatter:off
            Optional.ofNullable(o.getVal()).ifPresent(color::setVal);
            Optional.ofNullable(o.getThemeColor()).ifPresent(color::setThemeColor);
            Optional.ofNullable(o.getThemeShade()).ifPresent(color::setThemeShade);
            Optional.ofNullable(o.getThemeTint()).ifPresent(color::setThemeTint);
            //@formatter:on
            pr.setColor(color);
        }

        private static void convertCs(IDOCXRPr pr, TextStyle style, Object data) {
            pr.setCs((Boolean)data);
        }

        private static void convertDstrike(IDOCXRPr pr, TextStyle style, Object data) {
            pr.setDstrike((Boolean)data);
        }

        private static void convertEm(IDOCXRPr pr, TextStyle style, Object data) {
            // Sets the imported emphasis-mark enum constant unchanged.
            pr.setEm((STEm.Enum)data);
        }

        private static void convertEmboss(IDOCXRPr pr, TextStyle style, Object data) {
            pr.setEmboss((Boolean)data);
        }

        private static void convertFitText(IDOCXRPr pr, TextStyle style, Object data) {
            // Copies both id and val of the imported fit-text element when present.
            CTFitText o = (CTFitText)data;
            CTFitText fitText = CTFitText.Factory.newInstance();
            //@formatter:off
            Optional.ofNullable(o.getId()).ifPresent(fitText::setId);
            Optional.ofNullable(o.getVal()).ifPresent(fitText::setVal);
            //@formatter:on
            pr.setFitText(fitText);
        }

        private static void convertHighlight(IDOCXRPr pr, TextStyle style, Object data) {
            // The imported highlight is set here. convertProperties replaces it if the style's
            // background color has a mapping.
            pr.setHighlight((STHighlightColor.Enum)data);
        }

        private static void convertI(IDOCXRPr pr, TextStyle style, Object data) {
            pr.setI((Boolean)data);
        }

        private static void convertICs(IDOCXRPr pr, TextStyle style, Object data) {
            pr.setICs((Boolean)data);
        }

        private static void convertImprint(IDOCXRPr pr, TextStyle style, Object data) {
            pr.setImprint((Boolean)data);
        }

        private static void convertKern(IDOCXRPr pr, TextStyle style, Object data) {
            // Numeric values such as kern, position, spacing, sz and szCs arrive as Double and are
            // passed on without unit conversion.
            pr.setKern((Double)data);
        }

        private static void convertLang(IDOCXRPr pr, TextStyle style, Object data) {
            // Copies the three language slots, eastAsia, bidi and val, that are present on the
            // imported element.
            CTLanguage o = (CTLanguage)data;
            CTLanguage lang = CTLanguage.Factory.newInstance();
            //@formatter:off
            Optional.ofNullable(o.getEastAsia()).ifPresent(lang::setEastAsia);
            Optional.ofNullable(o.getBidi()).ifPresent(lang::setBidi);
            Optional.ofNullable(o.getVal()).ifPresent(lang::setVal);
            //@formatter:on
            pr.setLang(lang);
        }

        private static void convertNoProof(IDOCXRPr pr, TextStyle style, Object data) {
            pr.setNoProof((Boolean)data);
        }

        private static void convertOMath(IDOCXRPr pr, TextStyle style, Object data) {
            pr.setOMath((Boolean)data);
        }

        private static void convertOutline(IDOCXRPr pr, TextStyle style, Object data) {
            pr.setOutline((Boolean)data);
        }

        private static void convertPosition(IDOCXRPr pr, TextStyle style, Object data) {
            pr.setPosition((Double)data);
        }

        private static void convertRFonts(IDOCXRPr pr, TextStyle style, Object data) {
            // Copies every script slot and its theme variant. convertProperties later overrides
            // only ascii when the style names a font family.
            CTFonts o = (CTFonts)data;
            CTFonts rFonts = CTFonts.Factory.newInstance();
            //@formatter:off
            Optional.ofNullable(o.getAscii()).ifPresent(rFonts::setAscii);
            Optional.ofNullable(o.getAsciiTheme()).ifPresent(rFonts::setAsciiTheme);
            Optional.ofNullable(o.getEastAsia()).ifPresent(rFonts::setEastAsia);
            Optional.ofNullable(o.getEastAsiaTheme()).ifPresent(rFonts::setEastAsiaTheme);
            Optional.ofNullable(o.getHAnsi()).ifPresent(rFonts::setHAnsi);
            Optional.ofNullable(o.getHAnsiTheme()).ifPresent(rFonts::setHAnsiTheme);
            Optional.ofNullable(o.getCs()).ifPresent(rFonts::setCs);
            Optional.ofNullable(o.getCstheme()).ifPresent(rFonts::setCstheme);
            //@formatter:on
            pr.setRFonts(rFonts);
        }

        private static void convertRStyle(IDOCXRPr pr, TextStyle style, Object data) {
            pr.setRStyle((String)data);
        }

        private static void convertRtl(IDOCXRPr pr, TextStyle style, Object data) {
            pr.setRtl((Boolean)data);
        }

        private static void convertShadow(IDOCXRPr pr, TextStyle style, Object data) {
            pr.setShadow((Boolean)data);
        }

        private static void convertShd(IDOCXRPr pr, TextStyle style, Object data) {
            // Run shading uses the same attribute-by-attribute copy as paragraph shading.
            CTShd o = (CTShd)data;
            CTShd shd = CTShd.Factory.newInstance();
            //@formatter:off
            Optional.ofNullable(o.getColor()).ifPresent(shd::setColor);
            Optional.ofNullable(o.getFill()).ifPresent(shd::setFill);
            Optional.ofNullable(o.getVal()).ifPresent(shd::setVal);
            Optional.ofNullable(o.getThemeColor()).ifPresent(shd::setThemeColor);
            Optional.ofNullable(o.getThemeFill()).ifPresent(shd::setThemeFill);
            Optional.ofNullable(o.getThemeFillShade()).ifPresent(shd::setThemeFillShade);
            Optional.ofNullable(o.getThemeFillTint()).ifPresent(shd::setThemeFillTint);
            Optional.ofNullable(o.getThemeShade()).ifPresent(shd::setThemeShade);
            Optional.ofNullable(o.getThemeTint()).ifPresent(shd::setThemeTint);
            //@formatter:on
            pr.setShd(shd);
        }

        private static void convertSmallCaps(IDOCXRPr pr, TextStyle style, Object data) {
            pr.setSmallCaps((Boolean)data);
        }

        private static void convertSnapToGrid(IDOCXRPr pr, TextStyle style, Object data) {
            pr.setSnapToGrid((Boolean)data);
        }

        private static void convertSpacing(IDOCXRPr pr, TextStyle style, Object data) {
            pr.setSpacing((Double)data);
        }

        private static void convertSpecVanish(IDOCXRPr pr, TextStyle style, Object data) {
            pr.setSpecVanish((Boolean)data);
        }

        private static void convertStrike(IDOCXRPr pr, TextStyle style, Object data) {
            pr.setStrike((Boolean)data);
        }

        private static void convertSz(IDOCXRPr pr, TextStyle style, Object data) {
            // An imported sz is overwritten by the style size whenever that size is above 0.
            pr.setSz((Double)data);
        }

        private static void convertSzCs(IDOCXRPr pr, TextStyle style, Object data) {
            pr.setSzCs((Double)data);
        }

        private static void convertU(IDOCXRPr pr, TextStyle style, Object data) {
            // The imported underline is written only while the style still marks the text as
            // underlined. If the style has no underline, the imported u is dropped, and since rPr
            // then has no u, convertProperties adds none either.
            if (style.isUnderline()) {
                CTUnderline o = (CTUnderline)data;
                CTUnderline u = CTUnderline.Factory.newInstance();
                //@formatter:off
                Optional.ofNullable(o.getVal()).ifPresent(u::setVal);
                Optional.ofNullable(o.getColor()).ifPresent(u::setColor);
                Optional.ofNullable(o.getThemeColor()).ifPresent(u::setThemeColor);
                Optional.ofNullable(o.getThemeShade()).ifPresent(u::setThemeShade);
                Optional.ofNullable(o.getThemeTint()).ifPresent(u::setThemeTint);
                //@formatter:on
                pr.setU(u);
            }
        }

        private static void convertVanish(IDOCXRPr pr, TextStyle style, Object data) {
            pr.setVanish((Boolean)data);
        }

        private static void convertVertAlign(IDOCXRPr pr, TextStyle style, Object data) {
            // An imported vertAlign can be replaced afterwards by the style's subscript or
            // superscript flag.
            pr.setVertAlign((STVerticalAlignRun.Enum)data);
        }

        private static void convertW(IDOCXRPr pr, TextStyle style, Object data) {
            // Character scale arrives as Integer, unlike the other numeric run values.
            pr.setW((Integer)data);
        }

        private static void convertWebHidden(IDOCXRPr pr, TextStyle style, Object data) {
            pr.setWebHidden((Boolean)data);
        }
    }

    /**
     * Writes table properties and column widths, and rebuilds rows into a grid.
     */
    private static class TableConverter {
        /**
         * The properties and widths go onto the DOCX table before preprocess runs, because
         * preprocess reads those widths back.
         */
        private static void convert(DOCXTbl tbl, TableNode node) {
            TableStyle style = node.getStyle();
            convertProperties(tbl, node, style);
            convertColumnWidths(tbl, node, style);
        }

        private static void convertProperties(DOCXTbl tbl, TableNode node, TableStyle style) {
            DOCXTblPr tblPr = tbl.getTblPr(true);

            // Imported tblPr entries are dispatched through _prMap before the style's left margin
            // is applied.
            Map<Object, Object> soa = node.getServerOnlyAttributes();
            //@formatter:off
            soa.entrySet().stream()
                .filter(me -> me.getKey() instanceof String)
                .forEach(me -> {
                    Optional.ofNullable(_prMap.get(me.getKey()))
                            .ifPresent(consumer -> consumer.accept(tblPr, style, me.getValue()));
                });
            //@formatter:on

            if (style.getMarginLeft() > 0) {
                // Reuses an imported tblInd so its type is kept, and only w is replaced with the
                // style's left margin in whole twips. A margin of 0 or below leaves any imported
                // indent untouched.
                CTTblWidth tblInd = tblPr.getTblInd();
                if (tblInd == null)
                    tblInd = CTTblWidth.Factory.newInstance();
                Optional.of(style.getMarginLeft())
                        .map(UnitUtil::pxToTwip)
                        .map(Double::longValue)
                        .map(BigInteger::valueOf)
                        .ifPresent(tblInd::setW);
                tblPr.setTblInd(tblInd);
            }
        }

        private static void convertColumnWidths(DOCXTbl tbl, TableNode node, TableStyle style) {
            // Each pixel width becomes a twip width in the same column order. An empty colSizes
            // array sets no widths on the table.
            double[] columnWidths = style.getColSizes();
            if (columnWidths.length != 0) {
                int n = columnWidths.length;
                Double[] widths = new Double[n];
                for (int i = 0; i < n; ++i) {
                    widths[i] = UnitUtil.pxToTwip(columnWidths[i]);
                }
                tbl.setWidths(widths);
            }
        }

        /**
         * Builds the m × n grid that the DOCX rows are written from. Each original cell is placed
         * left to right in the next free column of its row. A cell spanning rowSpan rows reserves
         * the same columns in the next rowSpan − 1 rows with generated placeholder cells.
         */
        static List<TableRowNode> preprocess(TableNode tableNode, DOCXTbl table) {
            List<TableRowNode> originalRows = tableNode.getChildren();
            // These are the widths written by convertColumnWidths, so this must run after
            // TableConverter.convert. The column count n comes from these widths, not from the
            // cell count of any row. A table without widths (imported from a .docx without a
            // grid) takes its widest row, counted in grid columns, and its cells get no
            // CELL_WIDTH.
            Double[] columnWidths = table.getWidths();

            final int m = originalRows.size(); //number of rows
            // With widths present, n is their count. Otherwise n is the widest row, with each cell
            // counting as max(colSpan, 1) columns, and n is 0 for a table without rows.
            final int n = columnWidths != null ? columnWidths.length : originalRows.stream()
                    .mapToInt(r -> r.getChildren().stream().mapToInt(c -> Math.max(c.getStyle().getColSpan(), 1)).sum())
                    .max().orElse(0); //number of columns

            // pfSum[k] is the total width of the first k columns, so a cell starting at column x
            // and spanning s columns is pfSum[x+s] − pfSum[x] wide. For widths {100, 200, 300},
            // pfSum is {0, 100, 300, 600}, and a cell at x = 1 with colSpan 2 gets 500. Without
            // widths, every entry stays 0 and no width is stored.
            double[] pfSum = new double[n+1]; //prefix sum
            for (int i = 1; columnWidths != null && i <= n; ++i)
                pfSum[i] = pfSum[i-1] + columnWidths[i-1];

            // Null entries are free columns. Cells and placeholders fill them, and leftover nulls
            // are dropped when the rows are rebuilt.
            TableCellNode[][] cellMatrix = new TableCellNode[m][n];
            // Example with three columns: row 0 has A (colSpan 2, rowSpan 2) and B, and row 1 has
            // C. A lands at column 0 and puts a colSpan-2 placeholder at row 1, column 0, then B
            // lands at column 2. In row 1 the placeholder skips columns 0 and 1, so C lands at
            // column 2, giving rows [A, B] and [placeholder, C].
            for (int y = 0; y < m; ++y) {
                List<TableCellNode> cells = originalRows.get(y).getChildren();

                // ptr walks the row's own cells in order, while x walks grid columns and jumps by
                // each placed cell's span.
                int ptr = 0;
                int cellsLength = cells.size();
                int colSpan;
                for (int x = 0; x < n; x += Math.max(colSpan, 1)) {
                    // A column already taken by a placeholder from a row above is skipped by that
                    // placeholder's colSpan, so a merged block two columns wide hides two columns
                    // in this row too.
                    if (cellMatrix[y][x] != null) {
                        colSpan = cellMatrix[y][x].getStyle().getColSpan();
                        continue;
                    }
                    // When the row runs out of cells, the rest of the row stays null. Cells that
                    // do not fit within n columns are never placed and so are left out of the
                    // result.
                    if (ptr >= cellsLength)
                        break;
                    TableCellNode cell = cells.get(ptr++);
                    cellMatrix[y][x] = cell;

                    TableCellStyle style = cell.getStyle();
                    colSpan = style.getColSpan();
                    int rowSpan = style.getRowSpan();

                    // A colSpan of 0 or 1 both count as one column.
                    double width = pfSum[x+Math.max(colSpan, 1)] - pfSum[x]; //width of the cell
                    if (columnWidths != null)
                        cell.addServerOnlyAttribute(TDKey.CELL_WIDTH, width);

                    // Placeholders are made for rows y+1 through y+rowSpan−1. Any that would fall
                    // below the last row are created but not stored, so rowSpan 3 at row 0 of a
                    // two-row table fills only row 1.
                    if (rowSpan >= 2) {
                        for (int i = 1; i < rowSpan; ++i) {
                            // A placeholder copies the colSpan only when it is 2 or more, so it
                            // covers the same columns as the starting cell and gets the same
                            // gridSpan.
                            TableCellNode extCell = new TableCellNode();

                            if (colSpan >= 2) {
                                // Set the grid-span in the CT_TcPr respectively
                                //@formatter:off
                                TableCellStyle extCellStyle = new TableCellStyle.Builder()
                                    .setColSpan(colSpan)
                                    .build();
                                //@formatter:on
                                extCell.setStyle(extCellStyle);
                            }
                            // This marker makes TableCellConverter write a vMerge without a val,
                            // continuing the merge that the starting cell opens with restart.
                            extCell.addServerOnlyAttribute(TDKey.IS_ROW_SPANNED_CELL, true);
                            if (columnWidths != null)
                                extCell.addServerOnlyAttribute(TDKey.CELL_WIDTH, width);

                            // Placeholders are placed before their row is processed, so a later
                            // original cell that would have used this column is pushed to the
                            // right.
                            if (y + i < m)
                                cellMatrix[y+i][x] = extCell;
                        }
                    }
                }
            }

            List<TableRowNode> newRowNodes = new ArrayList<>();

            // Rows are rebuilt from the grid in column order. Each non-null entry goes through
            // DefaultDocumentNodeFactory.clone, and the new TableRowNode gets the original row's
            // style.
            for (int i = 0; i < m; ++i) {
                TableCellNode[] cells = cellMatrix[i];

                List<TableCellNode> newCellNodes = new ArrayList<>();
                for (TableCellNode cell : cells) {
                    if (cell != null)
                        newCellNodes.add(DefaultDocumentNodeFactory.clone(cell));
                }

                TableRowStyle style = originalRows.get(i).getStyle();
                newRowNodes.add(new TableRowNode(style, newCellNodes));
            }
            return newRowNodes;
        }

        /**
         * Maps an imported tblPr element name to its handler, following the same rules as the
         * paragraph table.
         */
        private static final Map<String, TriConsumer<DOCXTblPr, TableStyle, Object>> _prMap = new HashMap<>();
        static {
            //@formatter:off
            _prMap.put("bidiVisual", TableConverter::convertBidiVisual);
            _prMap.put("jc", TableConverter::convertJc);
            _prMap.put("shd", TableConverter::convertShd);
            _prMap.put("tblCaption", TableConverter::convertTblCaption);
            _prMap.put("tblCellMar", TableConverter::convertTblCellMar);
            _prMap.put("tblCellSpacing", TableConverter::convertTblCellSpacing);
            _prMap.put("tblDescription", TableConverter::convertTblDescription);
            _prMap.put("tblInd", TableConverter::convertTblInd);
            _prMap.put("tblLayout", TableConverter::convertTblLayout);
            _prMap.put("tblLook", TableConverter::convertTblLook);
            _prMap.put("tblOverlap", TableConverter::convertTblOverlap);
            _prMap.put("tblpPr", TableConverter::convertTblpPr);
            _prMap.put("tblStyle", TableConverter::convertTblStyle);
            _prMap.put("tblStyleColBandSize", TableConverter::convertTblStyleColBandSize);
            _prMap.put("tblW", TableConverter::convertTblW);
            //@formatter:on
        }

        // Convert Methods

        private static void convertBidiVisual(DOCXTblPr pr, TableStyle style, Object data) {
            // Flag and enum handlers for the table pass the imported value to the tblPr setter
            // unchanged.
            pr.setBidiVisual((Boolean)data);
        }

        private static void convertJc(DOCXTblPr pr, TableStyle style, Object data) {
            pr.setJc((STJcTable.Enum)data);
        }

        private static void convertShd(DOCXTblPr pr, TableStyle style, Object data) {
            // Table shading uses the same attribute-by-attribute copy as paragraph and run
            // shading.
            CTShd o = (CTShd)data;
            CTShd shd = CTShd.Factory.newInstance();
            //@formatter:off
            Optional.ofNullable(o.getColor()).ifPresent(shd::setColor);
            Optional.ofNullable(o.getFill()).ifPresent(shd::setFill);
            Optional.ofNullable(o.getVal()).ifPresent(shd::setVal);
            Optional.ofNullable(o.getThemeColor()).ifPresent(shd::setThemeColor);
            Optional.ofNullable(o.getThemeFill()).ifPresent(shd::setThemeFill);
            Optional.ofNullable(o.getThemeFillShade()).ifPresent(shd::setThemeFillShade);
            Optional.ofNullable(o.getThemeFillTint()).ifPresent(shd::setThemeFillTint);
            Optional.ofNullable(o.getThemeShade()).ifPresent(shd::setThemeShade);
            Optional.ofNullable(o.getThemeTint()).ifPresent(shd::setThemeTint);
            //@formatter:on
            pr.setShd(shd);
        }

        private static void convertTblCaption(DOCXTblPr pr, TableStyle style, Object data) {
            pr.setTblCaption((String)data);
        }

        private static void convertTblCellMar(DOCXTblPr pr, TableStyle style, Object data) {
            // Copies each cell-margin side present on the imported element, including both
            // start/end and left/right forms.
            CTTblCellMar o = (CTTblCellMar)data;
            CTTblCellMar tblCellMar = CTTblCellMar.Factory.newInstance();
            //@formatter:off
            Optional.ofNullable(o.getBottom()).ifPresent(tblCellMar::setBottom);
            Optional.ofNullable(o.getLeft()).ifPresent(tblCellMar::setLeft);
            Optional.ofNullable(o.getRight()).ifPresent(tblCellMar::setRight);
            Optional.ofNullable(o.getTop()).ifPresent(tblCellMar::setTop);
            Optional.ofNullable(o.getStart()).ifPresent(tblCellMar::setStart);
            Optional.ofNullable(o.getEnd()).ifPresent(tblCellMar::setEnd);
            //@formatter:on
            pr.setTblCellMar(tblCellMar);
        }

        private static void convertTblCellSpacing(DOCXTblPr pr, TableStyle style, Object data) {
            // Table cell spacing arrives as Double, while the row-level handler takes a
            // CTTblWidth.
            pr.setTblCellSpacing((Double)data);
        }

        private static void convertTblDescription(DOCXTblPr pr, TableStyle style, Object data) {
            pr.setTblDescription((String)data);
        }

        private static void convertTblInd(DOCXTblPr pr, TableStyle style, Object data) {
            // Copies w and type. convertProperties may then overwrite w from the style's left
            // margin while keeping the type copied here.
            CTTblWidth o = (CTTblWidth)data;
            CTTblWidth tblInd = CTTblWidth.Factory.newInstance();
            //@formatter:off
            Optional.ofNullable(o.getW()).ifPresent(tblInd::setW);
            Optional.ofNullable(o.getType()).ifPresent(tblInd::setType);
            //@formatter:on
            pr.setTblInd(tblInd);
        }

        private static void convertTblLayout(DOCXTblPr pr, TableStyle style, Object data) {
            pr.setTblLayout((STTblLayoutType.Enum)data);
        }

        private static void convertTblLook(DOCXTblPr pr, TableStyle style, Object data) {
            // Copies the conditional-formatting flags that are present on the imported look
            // element.
            CTTblLook o = (CTTblLook)data;
            CTTblLook tblLook = CTTblLook.Factory.newInstance();
            //@formatter:off
            Optional.ofNullable(o.getVal()).ifPresent(tblLook::setVal);
            Optional.ofNullable(o.getFirstRow()).ifPresent(tblLook::setFirstRow);
            Optional.ofNullable(o.getLastRow()).ifPresent(tblLook::setLastRow);
            Optional.ofNullable(o.getFirstColumn()).ifPresent(tblLook::setFirstColumn);
            Optional.ofNullable(o.getLastColumn()).ifPresent(tblLook::setLastColumn);
            Optional.ofNullable(o.getNoHBand()).ifPresent(tblLook::setNoHBand);
            Optional.ofNullable(o.getNoVBand()).ifPresent(tblLook::setNoVBand);
            //@formatter:on
            pr.setTblLook(tblLook);
        }

        private static void convertTblOverlap(DOCXTblPr pr, TableStyle style, Object data) {
            pr.setTblOverlap((STTblOverlap.Enum)data);
        }

        private static void convertTblpPr(DOCXTblPr pr, TableStyle style, Object data) {
            // Copies the floating-table position attributes that are present on the imported
            // element.
            CTTblPPr o = (CTTblPPr)data;
            CTTblPPr tblpPr = CTTblPPr.Factory.newInstance();
            //@formatter:off
            Optional.ofNullable(o.getBottomFromText()).ifPresent(tblpPr::setBottomFromText);
            Optional.ofNullable(o.getHorzAnchor()).ifPresent(tblpPr::setHorzAnchor);
            Optional.ofNullable(o.getLeftFromText()).ifPresent(tblpPr::setLeftFromText);
            Optional.ofNullable(o.getRightFromText()).ifPresent(tblpPr::setRightFromText);
            Optional.ofNullable(o.getTblpX()).ifPresent(tblpPr::setTblpX);
            Optional.ofNullable(o.getTblpXSpec()).ifPresent(tblpPr::setTblpXSpec);
            Optional.ofNullable(o.getTblpY()).ifPresent(tblpPr::setTblpY);
            Optional.ofNullable(o.getTblpYSpec()).ifPresent(tblpPr::setTblpYSpec);
            Optional.ofNullable(o.getTopFromText()).ifPresent(tblpPr::setTopFromText);
            Optional.ofNullable(o.getVertAnchor()).ifPresent(tblpPr::setVertAnchor);
            //@formatter:on
            pr.setTblpPr(tblpPr);
        }

        private static void convertTblStyle(DOCXTblPr pr, TableStyle style, Object data) {
            pr.setTblStyle((String)data);
        }

        private static void convertTblStyleColBandSize(DOCXTblPr pr, TableStyle style, Object data) {
            // Column band size arrives as Long.
            pr.setTblStyleColBandSize((Long)data);
        }

        private static void convertTblW(DOCXTblPr pr, TableStyle style, Object data) {
            // Copies the imported table width and its type as they are, with no conversion from
            // the style.
            CTTblWidth o = (CTTblWidth)data;
            CTTblWidth tblW = CTTblWidth.Factory.newInstance();
            //@formatter:off
            Optional.ofNullable(o.getW()).ifPresent(tblW::setW);
            Optional.ofNullable(o.getType()).ifPresent(tblW::setType);
            //@formatter:on
            pr.setTblW(tblW);
        }
    }

    /**
     * Writes row properties: imported trPr entries first, then a height from the style. The node
     * here is the row built by TableConverter.preprocess.
     */
    private static class TableRowConverter {
        private static void convert(DOCXTr tr, TableRowNode rowNode) {
            TableRowStyle style = rowNode.getStyle();
            convertProperties(tr, rowNode, style);
        }

        private static void convertProperties(DOCXTr tr, TableRowNode node, TableRowStyle style) {
            DOCXTrPr trPr = tr.getTrPr(true);

            Map<Object, Object> soa = node.getServerOnlyAttributes();
            //@formatter:off
            soa.entrySet().stream()
                .filter(me -> me.getKey() instanceof String)
                .forEach(me -> {
                    Optional.ofNullable(_prMap.get(me.getKey()))
                            .ifPresent(consumer -> consumer.accept(trPr, style, me.getValue()));
                });
            //@formatter:on

            if (style.getSize() != null) {
                // Reuses an imported trHeight so its hRule is kept, and only val is replaced with
                // the style size in whole twips. A null size leaves the imported height as it was.
                CTHeight trHeight = trPr.getTrHeight();
                if (trHeight == null)
                    trHeight = CTHeight.Factory.newInstance();
                Optional.of(style.getSize())
                        .map(UnitUtil::pxToTwip)
                        .map(Double::longValue)
                        .map(BigInteger::valueOf)
                        .ifPresent(trHeight::setVal);
                trPr.setTrHeight(trHeight);
            }
        }

        /**
         * Maps an imported trPr element name to its handler, following the same rules as the
         * paragraph table.
         */
        private static final Map<String, TriConsumer<DOCXTrPr, TableRowStyle, Object>> _prMap = new HashMap<>();
        static {
            //@formatter:off
            _prMap.put("cantSplit", TableRowConverter::convertCantSplit);
            _prMap.put("cnfStyle", TableRowConverter::convertCnfStyle);
            _prMap.put("divId", TableRowConverter::convertDivId);
            _prMap.put("gridAfter", TableRowConverter::convertGridAfter);
            _prMap.put("gridBefore", TableRowConverter::convertGridBefore);
            _prMap.put("hidden", TableRowConverter::convertHidden);
            _prMap.put("jc", TableRowConverter::convertJc);
            _prMap.put("tblCellSpacing", TableRowConverter::convertTblCellSpacing);
            _prMap.put("tblHeader", TableRowConverter::convertTblHeader);
            _prMap.put("trHeight", TableRowConverter::convertTrHeight);
            _prMap.put("wAfter", TableRowConverter::convertWAfter);
            _prMap.put("wBefore", TableRowConverter::convertWBefore);
            //@formatter:on
        }

        // Convert Methods

        private static void convertCantSplit(DOCXTrPr pr, TableRowStyle style, Object data) {
            pr.setCantSplit((Boolean)data);
        }

        private static void convertCnfStyle(DOCXTrPr pr, TableRowStyle style, Object data) {
            // Row cnfStyle uses the same copy as the paragraph and cell versions.
            CTCnf o = (CTCnf)data;
            CTCnf cnfStyle = CTCnf.Factory.newInstance();
            //@formatter:off
            Optional.ofNullable(o.getVal()).ifPresent(cnfStyle::setVal);
            Optional.ofNullable(o.getFirstRow()).ifPresent(cnfStyle::setFirstRow);
            Optional.ofNullable(o.getLastRow()).ifPresent(cnfStyle::setLastRow);
            Optional.ofNullable(o.getFirstColumn()).ifPresent(cnfStyle::setFirstColumn);
            Optional.ofNullable(o.getLastColumn()).ifPresent(cnfStyle::setLastColumn);
            Optional.ofNullable(o.getOddVBand()).ifPresent(cnfStyle::setOddVBand);
            Optional.ofNullable(o.getEvenVBand()).ifPresent(cnfStyle::setEvenVBand);
            Optional.ofNullable(o.getOddHBand()).ifPresent(cnfStyle::setOddHBand);
            Optional.ofNullable(o.getEvenHBand()).ifPresent(cnfStyle::setEvenHBand);
            Optional.ofNullable(o.getFirstRowFirstColumn()).ifPresent(cnfStyle::setFirstRowFirstColumn);
            Optional.ofNullable(o.getFirstRowLastColumn()).ifPresent(cnfStyle::setFirstRowLastColumn);
            Optional.ofNullable(o.getLastRowFirstColumn()).ifPresent(cnfStyle::setLastRowFirstColumn);
            Optional.ofNullable(o.getLastRowLastColumn()).ifPresent(cnfStyle::setLastRowLastColumn);
            //@formatter:on
            pr.setCnfStyle(cnfStyle);
        }

        private static void convertDivId(DOCXTrPr pr, TableRowStyle style, Object data) {
            // Row divId is read as Integer, while the paragraph handler reads Long.
            pr.setDivId((Integer)data);
        }

        private static void convertGridAfter(DOCXTrPr pr, TableRowStyle style, Object data) {
            // gridBefore and gridAfter arrive as Double and are passed on unconverted.
            pr.setGridAfter((Double)data);
        }

        private static void convertGridBefore(DOCXTrPr pr, TableRowStyle style, Object data) {
            pr.setGridBefore((Double)data);
        }

        private static void convertHidden(DOCXTrPr pr, TableRowStyle style, Object data) {
            pr.setHidden((Boolean)data);
        }

        private static void convertJc(DOCXTrPr pr, TableRowStyle style, Object data) {
            pr.setJc((STJcTable.Enum)data);
        }

        private static void convertTblCellSpacing(DOCXTrPr pr, TableRowStyle style, Object data) {
            // Copies w and type of the imported row cell spacing.
            CTTblWidth o = (CTTblWidth)data;
            CTTblWidth tblCellSpacing = CTTblWidth.Factory.newInstance();
            //@formatter:off
            Optional.ofNullable(o.getW()).ifPresent(tblCellSpacing::setW);
            Optional.ofNullable(o.getType()).ifPresent(tblCellSpacing::setType);
            //@formatter:on
            pr.setTblCellSpacing(tblCellSpacing);
        }

        private static void convertTblHeader(DOCXTrPr pr, TableRowStyle style, Object data) {
            pr.setTblHeader((Boolean)data);
        }

        private static void convertTrHeight(DOCXTrPr pr, TableRowStyle style, Object data) {
            // Copies val and hRule. convertProperties may then overwrite val from the style size.
            CTHeight o = (CTHeight)data;
            CTHeight trHeight = CTHeight.Factory.newInstance();
            //@formatter:off
            Optional.ofNullable(o.getVal()).ifPresent(trHeight::setVal);
            Optional.ofNullable(o.getHRule()).ifPresent(trHeight::setHRule);
            //@formatter:on
            pr.setTrHeight(trHeight);
        }

        private static void convertWAfter(DOCXTrPr pr, TableRowStyle style, Object data) {
            // wAfter and wBefore are copied the same way, with w and type only.
            CTTblWidth o = (CTTblWidth)data;
            CTTblWidth wAfter = CTTblWidth.Factory.newInstance();
            //@formatter:off
            Optional.ofNullable(o.getW()).ifPresent(wAfter::setW);
            Optional.ofNullable(o.getType()).ifPresent(wAfter::setType);
            //@formatter:on
            pr.setWAfter(wAfter);
        }

        private static void convertWBefore(DOCXTrPr pr, TableRowStyle style, Object data) {
            CTTblWidth o = (CTTblWidth)data;
            CTTblWidth wBefore = CTTblWidth.Factory.newInstance();
            //@formatter:off
            Optional.ofNullable(o.getW()).ifPresent(wBefore::setW);
            Optional.ofNullable(o.getType()).ifPresent(wBefore::setType);
            //@formatter:on
            pr.setWBefore(wBefore);
        }
    }

    /**
     * Writes cell properties: imported tcPr entries, then background, borders, spans and the width
     * computed by TableConverter.preprocess.
     */
    private static class TableCellConverter {
        private static void convert(DOCXTc tc, TableCellNode cellNode) {
            TableCellStyle style = cellNode.getStyle();
            convertProperties(tc, cellNode, style);
        }

        private static void convertProperties(DOCXTc tc, TableCellNode node, TableCellStyle style) {
            DOCXTcPr tcPr = tc.getTcPr(true);

            // Imported tcPr entries are dispatched first, so the style and preprocess values below
            // can overwrite them.
            Map<Object, Object> soa = node.getServerOnlyAttributes();
            //@formatter:off
            soa.entrySet().stream()
                .filter(me -> me.getKey() instanceof String)
                .forEach(me -> {
                    Optional.ofNullable(_prMap.get(me.getKey()))
                            .ifPresent(consumer -> consumer.accept(tcPr, style, me.getValue()));
                });
            //@formatter:on

            if (style.getBackground() != null) {
                // Reuses an imported shd so its val and theme attributes stay. fill gets the style
                // background as hex digits without the leading '#'.
                CTShd ctShd = tcPr.getShd();
                if (ctShd == null)
                    ctShd = CTShd.Factory.newInstance();
                Optional.ofNullable(style.getBackground())
                        .map(Color::toHexString)
                        .map(x -> x.replace("#", ""))
                        .ifPresent(ctShd::setFill);
                tcPr.setShd(ctShd);
            }

            ///////////////////////////
            // Separate borders start
            ///////////////////////////

            final TableCellStyle.Borders iborders = style.getBorders();
            // Sides are listed top, right, bottom, left, and the loop pairs iBdrs[i] with
            // oBdrs[i], so this order has to match the order getBorders returns.
            final TableCellStyle.Border[] iBdrs = {
                    iborders.getTop(), iborders.getRight(), iborders.getBottom(), iborders.getLeft()};
            // An imported tcBorders is reused. Otherwise a new empty one is made, and it is
            // attached only if the loop leaves something in it.
            DOCXTcBorders oborders = tcPr.getTcBorders();
            if (oborders == null)
                oborders = new DOCXTcBorders(CTTcBorders.Factory.newInstance());
            DOCXBorder[] oBdrs = oborders.getBorders(true);

            for (int i = 0; i < 4; ++i) {
                Color bdColor = iBdrs[i].getColor();
                // A side without a color clears that side's color.
                oBdrs[i].setColor(bdColor == null ? null : Color.toHexString(bdColor));
                // Border size goes from pixels to eighths of a point.
                Optional.of(iBdrs[i].getSize())
                        .map(UnitUtil::pxToEighthPt)
                        .ifPresent(oBdrs[i]::setSz);

                // A border style without a mapping leaves val as it was.
                if (iBdrs[i].getStyle() != null) {
                    STBorder.Enum tar = DataConvertUtil.PLATE_TO_DOCX_BORDER_STYLE.get(iBdrs[i].getStyle());
                    if (tar != null)
                        oBdrs[i].setVal(tar);
                }
            }
            if (!oborders.isBordersEmpty())
                tcPr.setTcBorders(oborders);

            ///////////////////////////
            // Separate borders end
            ///////////////////////////

            if (style.getColSpan() >= 2) {
                // A gridSpan from the style overwrites an imported one. Spans of 0 or 1 write
                // nothing here.
                tcPr.setGridSpan(style.getColSpan());
            }
            if (style.getRowSpan() >= 2) {
                // The starting cell of a vertical merge gets vMerge restart, reusing any imported
                // vMerge element.
                CTVMerge ctvMerge = tcPr.getVMerge();
                if (ctvMerge == null)
                    ctvMerge = CTVMerge.Factory.newInstance();
                ctvMerge.setVal(STMerge.RESTART);
                tcPr.setVMerge(ctvMerge);
            }
            else if (soa.containsKey(TDKey.IS_ROW_SPANNED_CELL)) {
                // Placeholders get a vMerge with no val, which OOXML reads as continue. The
                // rowSpan check comes first, so a cell that starts a span and also carries the
                // marker is written as restart.
                tcPr.setVMerge(CTVMerge.Factory.newInstance());
            }
            // The width from preprocess, in twips, becomes tcW w. Cells of tables without column
            // widths carry no CELL_WIDTH and keep any imported tcW.
            if (soa.containsKey(TDKey.CELL_WIDTH)) {
                CTTblWidth tcW = tcPr.getTcW();
                if (tcW == null)
                    tcW = CTTblWidth.Factory.newInstance();
                tcW.setW(soa.get(TDKey.CELL_WIDTH));
                tcPr.setTcW(tcW);
            }
        }

        /**
         * Maps an imported tcPr element name to its handler, following the same rules as the
         * paragraph table.
         */
        private static final Map<String, TriConsumer<DOCXTcPr, TableCellStyle, Object>> _prMap = new HashMap<>();
        static {
            //@formatter:off
            _prMap.put("cnfStyle", TableCellConverter::convertCnfStyle);
            _prMap.put("gridSpan", TableCellConverter::convertGridSpan);
            _prMap.put("hideMark", TableCellConverter::convertHideMark);
            _prMap.put("hMerge", TableCellConverter::convertHMerge);
            _prMap.put("noWrap", TableCellConverter::convertNoWrap);
            _prMap.put("shd", TableCellConverter::convertShd);
            _prMap.put("tcBorders", TableCellConverter::convertTcBorders);
            _prMap.put("tcFitText", TableCellConverter::convertTcFitText);
            _prMap.put("tcMar", TableCellConverter::convertTcMar);
            _prMap.put("tcW", TableCellConverter::convertTcW);
            _prMap.put("textDirection", TableCellConverter::convertTextDirection);
            _prMap.put("vAlign", TableCellConverter::convertVAlign);
            //@formatter:on
        }

        // Convert Methods

        private static void convertCnfStyle(DOCXTcPr pr, TableCellStyle style, Object data) {
            // Cell cnfStyle uses the same copy as the paragraph and row versions.
            CTCnf o = (CTCnf)data;
            CTCnf cnfStyle = CTCnf.Factory.newInstance();
            //@formatter:off
            Optional.ofNullable(o.getVal()).ifPresent(cnfStyle::setVal);
            Optional.ofNullable(o.getFirstRow()).ifPresent(cnfStyle::setFirstRow);
            Optional.ofNullable(o.getLastRow()).ifPresent(cnfStyle::setLastRow);
            Optional.ofNullable(o.getFirstColumn()).ifPresent(cnfStyle::setFirstColumn);
            Optional.ofNullable(o.getLastColumn()).ifPresent(cnfStyle::setLastColumn);
            Optional.ofNullable(o.getOddVBand()).ifPresent(cnfStyle::setOddVBand);
            Optional.ofNullable(o.getEvenVBand()).ifPresent(cnfStyle::setEvenVBand);
            Optional.ofNullable(o.getOddHBand()).ifPresent(cnfStyle::setOddHBand);
            Optional.ofNullable(o.getEvenHBand()).ifPresent(cnfStyle::setEvenHBand);
            Optional.ofNullable(o.getFirstRowFirstColumn()).ifPresent(cnfStyle::setFirstRowFirstColumn);
            Optional.ofNullable(o.getFirstRowLastColumn()).ifPresent(cnfStyle::setFirstRowLastColumn);
            Optional.ofNullable(o.getLastRowFirstColumn()).ifPresent(cnfStyle::setLastRowFirstColumn);
            Optional.ofNullable(o.getLastRowLastColumn()).ifPresent(cnfStyle::setLastRowLastColumn);
            //@formatter:on
            pr.setCnfStyle(cnfStyle);
        }

        private static void convertGridSpan(DOCXTcPr pr, TableCellStyle style, Object data) {
            // An imported gridSpan arrives as Integer and is overwritten by a style colSpan of 2
            // or more.
            pr.setGridSpan((Integer)data);
        }

        private static void convertHideMark(DOCXTcPr pr, TableCellStyle style, Object data) {
            pr.setHideMark((Boolean)data);
        }

        private static void convertHMerge(DOCXTcPr pr, TableCellStyle style, Object data) {
            // Sets the imported horizontal-merge enum constant unchanged.
            pr.setHMerge((STMerge.Enum)data);
        }

        private static void convertNoWrap(DOCXTcPr pr, TableCellStyle style, Object data) {
            pr.setNoWrap((Boolean)data);
        }

        private static void convertShd(DOCXTcPr pr, TableCellStyle style, Object data) {
            // Cell shading is copied attribute by attribute. convertProperties then overwrites
            // fill when the style has a background.
            CTShd o = (CTShd)data;
            CTShd shd = CTShd.Factory.newInstance();
            //@formatter:off
            Optional.ofNullable(o.getColor()).ifPresent(shd::setColor);
            Optional.ofNullable(o.getFill()).ifPresent(shd::setFill);
            Optional.ofNullable(o.getVal()).ifPresent(shd::setVal);
            Optional.ofNullable(o.getThemeColor()).ifPresent(shd::setThemeColor);
            Optional.ofNullable(o.getThemeFill()).ifPresent(shd::setThemeFill);
            Optional.ofNullable(o.getThemeFillShade()).ifPresent(shd::setThemeFillShade);
            Optional.ofNullable(o.getThemeFillTint()).ifPresent(shd::setThemeFillTint);
            Optional.ofNullable(o.getThemeShade()).ifPresent(shd::setThemeShade);
            Optional.ofNullable(o.getThemeTint()).ifPresent(shd::setThemeTint);
            //@formatter:on
            pr.setShd(shd);
        }

        private static void convertTcBorders(DOCXTcPr pr, TableCellStyle style, Object data) {
            // The DOCXTcBorders object stored on the node is attached as it is, not rebuilt.
            pr.setTcBorders((DOCXTcBorders)data);
        }

        private static void convertTcFitText(DOCXTcPr pr, TableCellStyle style, Object data) {
            pr.setTcFitText((Boolean)data);
        }

        private static void convertTcMar(DOCXTcPr pr, TableCellStyle style, Object data) {
            // Copies each cell-margin side present on the imported element, in both start/end and
            // left/right forms.
            CTTcMar o = (CTTcMar)data;
            CTTcMar tcMar = CTTcMar.Factory.newInstance();
            //@formatter:off
            Optional.ofNullable(o.getTop()).ifPresent(tcMar::setTop);
            Optional.ofNullable(o.getStart()).ifPresent(tcMar::setStart);
            Optional.ofNullable(o.getBottom()).ifPresent(tcMar::setBottom);
            Optional.ofNullable(o.getEnd()).ifPresent(tcMar::setEnd);
            Optional.ofNullable(o.getLeft()).ifPresent(tcMar::setLeft);
            Optional.ofNullable(o.getRight()).ifPresent(tcMar::setRight);
            //@formatter:on
            pr.setTcMar(tcMar);
        }

        private static void convertTcW(DOCXTcPr pr, TableCellStyle style, Object data) {
            // Copies w and type of the imported width. A CELL_WIDTH from preprocess then
            // overwrites w.
            CTTblWidth o = (CTTblWidth)data;
            CTTblWidth tcW = CTTblWidth.Factory.newInstance();
            //@formatter:off
            Optional.ofNullable(o.getW()).ifPresent(tcW::setW);
            Optional.ofNullable(o.getType()).ifPresent(tcW::setType);
            //@formatter:on
            pr.setTcW(tcW);
        }

        private static void convertTextDirection(DOCXTcPr pr, TableCellStyle style, Object data) {
            pr.setTextDirection((STTextDirection.Enum)data);
        }

        private static void convertVAlign(DOCXTcPr pr, TableCellStyle style, Object data) {
            // Sets the imported vertical-alignment enum constant unchanged.
            pr.setVAlign((STVerticalJc.Enum)data);
        }
    }

    /**
     * Keys for the values this exporter stores on nodes. Because they are enum constants and not
     * strings, the instanceof String filters skip them, so they never reach any _prMap dispatch.
     */
    private enum TDKey {
        /**
         * The DOCX object a node is written into. The parent sets it before visiting the node, and
         * the node's visit method reads it.
         */
        DOCX_ELEMENT,
        /**
         * Marks a placeholder cell that preprocess created for a row covered by a vertical merge.
         */
        IS_ROW_SPANNED_CELL,
        /**
         * A cell width in twips, computed by preprocess from the column-width prefix sums.
         */
        CELL_WIDTH,
        /**
         * The smallest run font size in half points. ParagraphConverter.preprocess sets it and
         * convertProperties reads it for line spacing.
         */
        PARAGRAPH_MIN_FONT_SIZE,
    }

    /**
     * Handler shape used by every _prMap: target property object, node style, then the imported
     * value.
     */
    private interface TriConsumer<T, U, V> {
        void accept(T t, U u, V v);
    }
}
