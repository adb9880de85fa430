/*
 * Area that blocks fill from the top down with a shared cursor, and its action when a block would
 * cross the bottom.
 */
package io.obrifen.doc.io.schema.pdf.render;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

public interface IContainerRenderer extends IRenderer {
    PDRectangle getRect();
    float getCursorY();
    void decreaseCursorY(float offset);
    boolean isExceedY(float offset);
    void handleExceedY() throws IOException;
}
