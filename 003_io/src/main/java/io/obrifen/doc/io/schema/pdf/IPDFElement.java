/*
 * Common marker type for the PDF layout classes; it declares no methods.
 */
package io.obrifen.doc.io.schema.pdf;

public interface IPDFElement {
}
