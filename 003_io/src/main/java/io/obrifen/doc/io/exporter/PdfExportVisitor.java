/*
 * Turns a document model tree into a tree of PDF elements and renders it into a stream. export
 * asks the root node to accept this visitor; the root visit creates the PDFDocument and visits
 * each section, and a section visit fills its header and footer slots and then its paragraph and
 * table blocks. A table is built row by row, cell by cell, and postProcess then lays its cells out
 * on a grid of rows and columns. Each nested converter class copies one node's style onto a new
 * PDF element, converting cm or px values to points.
 */
package io.obrifen.doc.io.exporter;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.api.impl.node.ContainerNode;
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
import io.obrifen.doc.io.schema.pdf.IPDFElement;
import io.obrifen.doc.io.schema.pdf.PDFBorder;
import io.obrifen.doc.io.schema.pdf.PDFContainer;
import io.obrifen.doc.io.schema.pdf.PDFDocument;
import io.obrifen.doc.io.schema.pdf.PDFHeaderFooter;
import io.obrifen.doc.io.schema.pdf.PDFParagraph;
import io.obrifen.doc.io.schema.pdf.PDFSection;
import io.obrifen.doc.io.schema.pdf.PDFTable;
import io.obrifen.doc.io.schema.pdf.PDFTableCell;
import io.obrifen.doc.io.schema.pdf.PDFTableRow;
import io.obrifen.doc.io.schema.pdf.render.DocumentRenderer;
import io.obrifen.doc.io.schema.utils.UnitUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Optional;

/**
 * A visitor that traverses obrifen-doc API structure and makes obrifen-doc-io API structure. The
 * structure of obrifen-api seems like below:
 *
 *     - RootNode (ROOT)
 *     |
 *     +-- SectionNode (SECTION)
 *         |
 *         +---- HeaderNode (HEADER: FIRST)
 *         |
 *         +---- HeaderNode (HEADER: DEFAULT)
 *         |
 *         +---- HeaderNode (HEADER: EVEN)
 *         |
 *         +---- FooterNode (FOOTER: FIRST)
 *         |
 *         +---- FooterNode (FOOTER: DEFAULT)
 *         |
 *         +---- FooterNode (FOOTER: EVEN)
 *         |
 *         +---- ParagraphNode (PARAGRAPH)
 *         |     |
 *         |     +------ TextNode (TEXT)
 *         |
 *         +---- TableNode (TABLE)
 *               |
 *               +------ TableRowNode (ROW)
 *                       |
 *                       +---------- TableCellNode (CELL)
 *                                   |
 *                                   +-------------- ParagraphNode (PARAGRAPH)
 *
 */
class PdfExportVisitor implements Exportable, DocumentNodeVisitor<IPDFElement> {

  @Override
  public void export(DocumentModel model, OutputStream os) throws IOException {
    RootNode rootNode = model.getRoot();
    // The cast holds because visit(RootNode) returns a PDFDocument; the whole tree is built before
    // the renderer is created.
    PDFDocument document = (PDFDocument) rootNode.accept(this);
    DocumentRenderer renderer = new DocumentRenderer(document);
    renderer.render();
    renderer.save(os);
  }

  @Override
  public PDFDocument visit(RootNode rootNode) {
    // Document-level settings are applied first. Each root child's result is cast to PDFSection,
    // so a child whose visit returns anything else fails with a ClassCastException.
    PDFDocument pdfDoc = DocumentConverter.convert(rootNode);
    rootNode.getChildren().forEach(n -> pdfDoc.addSection((PDFSection) n.accept(this)));
    return pdfDoc;
  }

  @Override
  public PDFSection visit(SectionNode sectNode) {
    PDFSection pdfSect = SectionConverter.convert(sectNode);
    // Header and footer slots are filled before the body blocks are added.
    visitHeadersAndFooters(pdfSect, sectNode);
    visitBlocks(sectNode, pdfSect);
    return pdfSect;
  }

  @Override
  public PDFHeaderFooter visit(HeaderNode hdrNode) {
    // Headers and footers map to the same PDFHeaderFooter type; the caller decides which slot and
    // PageType the result goes into.
    PDFHeaderFooter pdfHdr = new PDFHeaderFooter();
    visitBlocks(hdrNode, pdfHdr);
    return pdfHdr;
  }

  @Override
  public PDFHeaderFooter visit(FooterNode ftrNode) {
    PDFHeaderFooter pdfFtr = new PDFHeaderFooter();
    visitBlocks(ftrNode, pdfFtr);
    return pdfFtr;
  }

  @Override
  public PDFParagraph visit(ParagraphNode paraNode) {
    PDFParagraph pdfPara = ParagraphConverter.convert(paraNode);
    // Only TextNode children are kept, and they are passed to the paragraph as nodes, not visited;
    // other inline kinds are dropped.
    for (InlineNode<?> inlineNode : paraNode.getChildren()) {
      if (inlineNode instanceof TextNode) {
        pdfPara.addTextNode((TextNode) inlineNode);
      }
    }
    return pdfPara;
  }

  @Override
  public PDFTable visit(TableNode tblNode) {
    PDFTable pdfTbl = TableConverter.convert(tblNode);
    // Visiting a row also visits and adds its cells, so every row is complete before postProcess
    // reads them.
    tblNode.getChildren().forEach(row -> pdfTbl.addRow((PDFTableRow) row.accept(this)));
    // postProcess must follow the row loop, because it reads every row's height and cells, plus
    // the column widths set by convert.
    TableConverter.postProcess(pdfTbl);
    return pdfTbl;
  }

  @Override
  public PDFTableRow visit(TableRowNode rowNode) {
    PDFTableRow pdfRow = TableRowConverter.convert(rowNode);
    rowNode.getChildren().forEach(cell -> pdfRow.addCell((PDFTableCell) cell.accept(this)));
    return pdfRow;
  }

  @Override
  public PDFTableCell visit(TableCellNode cellNode) {
    PDFTableCell pdfCell = TableCellConverter.convert(cellNode);
    visitBlocks(cellNode, pdfCell);
    return pdfCell;
  }

  private void visitHeadersAndFooters(PDFSection pdfSect, SectionNode node) {
    // Each of the six slots is handled alone: a null header or footer is skipped, and otherwise
    // the visited result is stored under the same PageType it was read with.
    Optional.ofNullable(node.getHeader(PageType.FIRST))
            .map(x -> x.accept(this))
            .map(PDFHeaderFooter.class::cast)
            .ifPresent(x -> pdfSect.setHeader(x, PageType.FIRST));

    Optional.ofNullable(node.getHeader(PageType.DEFAULT))
            .map(x -> x.accept(this))
            .map(PDFHeaderFooter.class::cast)
            .ifPresent(x -> pdfSect.setHeader(x, PageType.DEFAULT));

    Optional.ofNullable(node.getHeader(PageType.EVEN))
            .map(x -> x.accept(this))
            .map(PDFHeaderFooter.class::cast)
            .ifPresent(x -> pdfSect.setHeader(x, PageType.EVEN));

    Optional.ofNullable(node.getFooter(PageType.FIRST))
            .map(x -> x.accept(this))
            .map(PDFHeaderFooter.class::cast)
            .ifPresent(x -> pdfSect.setFooter(x, PageType.FIRST));

    Optional.ofNullable(node.getFooter(PageType.DEFAULT))
            .map(x -> x.accept(this))
            .map(PDFHeaderFooter.class::cast)
            .ifPresent(x -> pdfSect.setFooter(x, PageType.DEFAULT));

    Optional.ofNullable(node.getFooter(PageType.EVEN))
            .map(x -> x.accept(this))
            .map(PDFHeaderFooter.class::cast)
            .ifPresent(x -> pdfSect.setFooter(x, PageType.EVEN));
  }

  /**
   * Children keep their order; only paragraphs and tables become blocks, and any other child is
   * ignored.
   */
  private void visitBlocks(ContainerNode<?, ?> ctnNode, PDFContainer pdfCtn) {
    ctnNode.getChildren().forEach(node -> {
      if (node instanceof ParagraphNode) {
        pdfCtn.addBlock((PDFParagraph) node.accept(this));
      } else if (node instanceof TableNode) {
        pdfCtn.addBlock((PDFTable) node.accept(this));
      }
    });
  }


  // Utility converter classes


  private static class DocumentConverter {

    /**
     * Convert a document model into a PDF document.
     * @return The converted PDF document.
     */
    private static PDFDocument convert(RootNode node) {
      PDFDocument pdfDoc = new PDFDocument();

      // A missing attribute leaves the PDFDocument default in place; a value that is not a Boolean
      // fails the cast instead of being skipped.
      Optional.ofNullable(
        (Boolean) node.getServerOnlyAttribute("settings.xml:evenAndOddHeaders"))
        .ifPresent(pdfDoc::setEvenAndOddHeaders);

      return pdfDoc;
    }

  }

  private static class SectionConverter {

    /**
     * Convert a section model into a PDF section.
     * @param node The node to be converted.
     * @return The converted PDF section.
     */
    private static PDFSection convert(SectionNode node) {
      PDFSection pdfSect = new PDFSection();

      // Unlike the document setting, a value that is not a Boolean is filtered out here, so it is
      // silently ignored.
      Optional.ofNullable(node.getServerOnlyAttribute("titlePg"))
              .filter(Boolean.class::isInstance)
              .map(Boolean.class::cast)
              .ifPresent(pdfSect::setTitlePg);

      SectionStyle style = node.getStyle();

      // Convert units from cm to points
      Optional.of(style.getPageWidth())
              .map(UnitUtil::cmToPt)
              .map(Double::floatValue)
              .ifPresent(pdfSect::setPageWidth);

      Optional.of(style.getPageHeight())
              .map(UnitUtil::cmToPt)
              .map(Double::floatValue)
              .ifPresent(pdfSect::setPageHeight);

      Optional.of(style.getMarginTop())
              .map(UnitUtil::cmToPt)
              .map(Double::floatValue)
              .ifPresent(pdfSect::setMarginTop);

      Optional.of(style.getMarginRight())
              .map(UnitUtil::cmToPt)
              .map(Double::floatValue)
              .ifPresent(pdfSect::setMarginRight);

      Optional.of(style.getMarginBottom())
              .map(UnitUtil::cmToPt)
              .map(Double::floatValue)
              .ifPresent(pdfSect::setMarginBottom);

      Optional.of(style.getMarginLeft())
              .map(UnitUtil::cmToPt)
              .map(Double::floatValue)
              .ifPresent(pdfSect::setMarginLeft);

      return pdfSect;
    }

  }

  private static class ParagraphConverter {

    /**
     * Convert a paragraph node into a PDF paragraph.
     * @return The converted PDF paragraph.
     */
    private static PDFParagraph convert(ParagraphNode node) {
      PDFParagraph pdfPara = new PDFParagraph();
      ParagraphStyle style = node.getStyle();

      // Convert units from px to points; each indent level is 24px
      Optional.of(style.getIndent())
              .filter(x -> x > 0)
              .map(x -> x * 24D)
              .map(UnitUtil::pxToPt)
              .map(Double::floatValue)
              .ifPresent(pdfPara::setIndent);

      // Line height is a multiplier, not a length, so it gets no unit conversion; values below 1
      // are ignored.
      Optional.of(style.getLineHeight())
              .filter(x -> x >= 1)
              .map(Double::floatValue)
              .ifPresent(pdfPara::setLineHeight);

      Optional.of(style.getAlign())
              .ifPresent(pdfPara::setAlign);

      return pdfPara;
    }

  }

  private static class TableConverter {

    /**
     * Convert a table node into a PDF table.
     * @return The converted PDF table.
     */
    private static PDFTable convert(TableNode node) {
      PDFTable pdfTbl = new PDFTable();
      TableStyle style = node.getStyle();

      // Only a positive left margin is converted from px and set.
      Optional.of(style.getMarginLeft())
              .filter(x -> x > 0)
              .map(UnitUtil::pxToPt)
              .map(Double::floatValue)
              .ifPresent(pdfTbl::setMarginLeft);

      // The length of this array fixes the column count that postProcess uses for its grid.
      double[] iColSizes = style.getColSizes();
      float[] oColSizes = new float[iColSizes.length];
      for (int i = 0; i < iColSizes.length; i++) {
        oColSizes[i] = (float) UnitUtil.pxToPt(iColSizes[i]);
      }
      pdfTbl.setColWidths(oColSizes);

      return pdfTbl;
    }

    /**
     * Places each row's cells on a row-by-column grid while allowing for spans, adds half of each
     * horizontal border width to the row heights, and from prefix sums sets each cell's width and
     * height.
     */
    private static void postProcess(PDFTable pdfTbl) {
      List<PDFTableRow> pdfRows = pdfTbl.getRows(); // all rows
      int r = pdfRows.size(); // row number
      float[] rowHeights = new float[r]; // all row heights
      for (int i = 0; i < pdfRows.size(); i++) {
        rowHeights[i] = pdfRows.get(i).getHeight();
      }

      float[] colWidths = pdfTbl.getColWidths(); // all col widths
      int c = colWidths.length; // col number
      // cellGrid holds a cell only at the top-left slot it occupies; every slot covered by a span
      // stays null there.
      int[][] grid = new int[r][c]; // 0: empty, 1: main, 2: sub
      PDFTableCell[][] cellGrid = new PDFTableCell[r][c]; // main cell nodes
      for (int y = 0; y < r; y++) {
        List<PDFTableCell> cells = pdfRows.get(y).getCells(); // all cells in a row
        int ptr = 0; // pointer to a cell in the row
        // A slot already claimed by a span from above or from the left consumes no cell. A free
        // slot takes the next cell of the row; slots left over when a row has fewer cells stay
        // empty. Extra cells are ignored.
        for (int x = 0, colSpan; x < c; x += colSpan) {
          colSpan = 1;
          if (grid[y][x] == 0 && ptr < cells.size()) { // when it's empty
            grid[y][x] = 1; // mark as a main grid
            PDFTableCell cell = cells.get(ptr++);
            cellGrid[y][x] = cell;
            int rowSpan = cell.getRowSpan();
            colSpan = cell.getColSpan();
            // Slots covered by a span are marked as sub slots and clipped at the table edge. In a
            // 3x3 table, a cell at (0,0) with rowSpan 2 and colSpan 2 marks (0,1), (1,0) and
            // (1,1); row 1 then skips x=0 and x=1 and gives its first cell to x=2.
            for (int i = 0; i < rowSpan; i++) {
              for (int j = 0; j < colSpan; j++) {
                if (i != 0 || j != 0) {
                  if (y + i < r && x + j < c) {
                    grid[y + i][x + j] = 2; // mark as sub grid
                  }
                }
              }
            }
          }
        }
      }

      // Uses the largest half-width among left borders of cells that start in column 0; rows where
      // column 0 is covered by a span from above add nothing.
      float firstVBdrW = 0;  // width of the first vertical border
      for (int y = 0; y < r; y++) {
        if (cellGrid[y][0] != null) {
          firstVBdrW = Math.max(firstVBdrW, cellGrid[y][0].getLeft().getWidth() / 2);
        }
      }

      // Entry 0 is the top line, from the top borders of cells starting in row 0. Entry y+1 is the
      // largest half bottom border of the cells whose top-left slot is in row y.
      float[] hBdrWs = new float[r + 1]; // Horizontal border widths
      for (int x = 0; x < c; x++) {
        if (cellGrid[0][x] != null) {
          hBdrWs[0] = Math.max(hBdrWs[0], cellGrid[0][x].getTop().getWidth() / 2);
        }
      }
      for (int y = 0; y < r; y++) {
        for (int x = 0; x < c; x++) {
          if (cellGrid[y][x] != null) {
            hBdrWs[y + 1] = Math.max(hBdrWs[y + 1], cellGrid[y][x].getBottom().getWidth() / 2);
          }
        }
      }

      // recalculate row heights
      for (int y = 0; y < r; y++) {
        // Each row grows by the half-widths of the lines above and below it: a 20 pt row with
        // lines of 1 and 0.5 becomes 21.5 pt.
        rowHeights[y] += hBdrWs[y] + hBdrWs[y + 1];
      }

      // rowHPs[y] is the offset of row y's top edge, so a span's height is the difference of two
      // entries.
      float[] rowHPs = new float[r + 1]; // row height prefix sums
      for (int y = 0; y < r; y++) {
        rowHPs[y + 1] = rowHPs[y] + rowHeights[y];
      }

      float[] colPs = new float[c + 1]; // col width prefix sums
      for (int i = 0; i < c; i++) {
        colPs[i + 1] = colPs[i] + colWidths[i];
      }
      for (int y = 0; y < r; y++) {
        for (int x = 0; x < c; x++) {
          if (cellGrid[y][x] != null) {
            PDFTableCell cell = cellGrid[y][x];
            int rowSpan = cell.getRowSpan();
            int colSpan = cell.getColSpan();
            // Span ends are clipped to the table. With widths 50, 60 and 70, a cell at x=1 with
            // colSpan 3 uses min(4,3)=3 and gets 180-50=130.
            cell.setWidth(colPs[Math.min(x + colSpan, c)] - colPs[x]);
            cell.setHeight(rowHPs[Math.min(y + rowSpan, r)] - rowHPs[y]);
          }
        }
      }

      // The adjusted heights, the outer border offsets and the cell grid are stored on the table
      // for later drawing.
      pdfTbl.setRowHeights(rowHeights);
      pdfTbl.setBorderTopOffset(hBdrWs[0]);
      pdfTbl.setBorderBottomOffset(hBdrWs[r]);
      pdfTbl.setBorderLeftOffset(firstVBdrW);
      pdfTbl.setGrid(cellGrid);
    }

  }

  private static class TableRowConverter {

    /**
     * Convert a table row node into a PDF table row.
     * @return The converted PDF table row.
     */
    private static PDFTableRow convert(TableRowNode node) {
      PDFTableRow pdfRow = new PDFTableRow();
      TableRowStyle style = node.getStyle();

      // A null size leaves the row height at its default, which postProcess then reads as the base
      // height.
      Optional.ofNullable(style.getSize())
              .map(UnitUtil::pxToPt)
              .map(Double::floatValue)
              .ifPresent(pdfRow::setHeight);

      return pdfRow;
    }

  }

  private static class TableCellConverter {

    /**
     * Convert a table cell node into a PDF table cell.
     * @return The converted PDF table cell.
     */
    private static PDFTableCell convert(TableCellNode node) {
      PDFTableCell pdfCell = new PDFTableCell();
      TableCellStyle style = node.getStyle();

      Optional.ofNullable(style.getBackground())
              .map(Color::toAwtColor)
              .ifPresent(pdfCell::setBGColor);

      TableCellStyle.Borders iborders = style.getBorders();
      // The order is top, right, bottom, left; the loop pairs these by index with pdfCell's border
      // array, so both must use the same order.
      TableCellStyle.Border[] iBdrs = new TableCellStyle.Border[] {
        iborders.getTop(), iborders.getRight(), iborders.getBottom(), iborders.getLeft()
      };

      PDFBorder[] oBdrs = pdfCell.getBorders();
      for (int i = 0, n = oBdrs.length; i < n; i++) {
        // Color and style are copied only when non-null, while the size is always converted and
        // set.
        Optional.ofNullable(iBdrs[i].getColor())
                .map(Color::toAwtColor)
                .ifPresent(oBdrs[i]::setColor);

        Optional.of(iBdrs[i].getSize())
                .map(UnitUtil::pxToPt)
                .map(Double::floatValue)
                .ifPresent(oBdrs[i]::setWidth);

        Optional.ofNullable(iBdrs[i].getStyle())
                .ifPresent(oBdrs[i]::setStyle);
      }

      // Spans below 1 are ignored, so the cell keeps the PDFTableCell default span used by
      // postProcess.
      Optional.of(style.getColSpan())
              .filter(x -> x >= 1)
              .ifPresent(pdfCell::setColSpan);

      Optional.of(style.getRowSpan())
              .filter(x -> x >= 1)
              .ifPresent(pdfCell::setRowSpan);

      return pdfCell;
    }

  }

}
