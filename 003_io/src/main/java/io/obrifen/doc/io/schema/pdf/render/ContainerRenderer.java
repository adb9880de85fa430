package io.obrifen.doc.io.schema.pdf.render;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * A base rendering function used to share the same function with ParagraphRenderer and TableCellRenderer.
 */
public abstract class ContainerRenderer implements IRenderer {

    /**
     * The margin between the paragraph and the previous one.
     */
    private float _previousParagraphMarginBottom = 0;

    /**
     * Returns the shape of the container.
     * @return the shape of the container.
     */
    abstract PDRectangle getRect();

    /**
     * Returns the starting position of the renderer.
     * @return the starting position of the renderer.
     */
    abstract float getCursorY();

    /**
     * Updates the position of the renderer.
     * @param decrement the decreasing margin from the height.
     */
    abstract void decreaseCursorY(float decrement);

    /**
     * Judges if the y-coordinate of the renderer is beyond the container.
     * @param y the y-coordinate of the renderer.
     * @return true if the y-coordinate is beyond the container.
     */
    abstract boolean isExceedY(float y);

    /**
     * Handles the case that the y-coordinate exceeds the container
     * when setting a padding space of a paragraph.
     */
    abstract void handleExceedY();

    /**
     * Returns the margin of the previous paragraph.
     * @return the margin of the previous paragraph.
     */
    float getPreviousParagraphMarginBottom(){
        // This is 0 until a value is stored, so the first paragraph in a container inherits no
        // margin.
        return _previousParagraphMarginBottom;
    }

    /**
     * Stores the bottom margin of the current paragraph.
     * @param previousParagraphMarginBottom the margin of the previous paragraph.
     */
    void updatePreviousParagraphMarginBottom(float previousParagraphMarginBottom) {
        // The value is overwritten, not added to. Only the latest stored margin is kept, so each
        // paragraph must store its own bottom margin for the next one to read.
        _previousParagraphMarginBottom = previousParagraphMarginBottom;
    }

}
