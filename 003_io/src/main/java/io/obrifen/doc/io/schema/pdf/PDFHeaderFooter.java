/*
 * PDFContainer of blocks for header or footer content, with no added members.
 */
package io.obrifen.doc.io.schema.pdf;

public class PDFHeaderFooter extends PDFContainer {
}
