/*
 * Draws itself, reaches the document root, and exposes the current content stream.
 */
package io.obrifen.doc.io.schema.pdf.render;

import org.apache.pdfbox.pdmodel.PDPageContentStream;

public interface IRenderer {
    void render() throws Exception;
    DocumentRenderer getRootRenderer();
    PDPageContentStream getCS();
}
