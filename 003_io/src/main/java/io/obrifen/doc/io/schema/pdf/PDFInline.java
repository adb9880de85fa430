package io.obrifen.doc.io.schema.pdf;

/**
 * A inline content in the line of the document.
 */
public interface PDFInline extends IPDFElement {
    /**
     * Width in points, used to decide how much of a line this inline fills.
     */
    float getWidth();

    boolean isSpace();

}
