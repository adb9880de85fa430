package io.obrifen.doc.api;

/**
 * A selection in a document, from a start point to an end point. Equal points make a caret.
 */
public interface DocumentRange {
    /**
     * @return the point where the range starts
     */
    Point getStartPoint();

    /**
     * @return the point where the range ends
     */
    Point getEndPoint();
}
