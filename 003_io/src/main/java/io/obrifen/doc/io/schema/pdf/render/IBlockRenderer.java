/*
 * Horizontal extent of a block laid out between two x edges.
 */
package io.obrifen.doc.io.schema.pdf.render;

public interface IBlockRenderer extends IRenderer {
    float getLeftX();
    float getRightX();
    float getWidth();
}
