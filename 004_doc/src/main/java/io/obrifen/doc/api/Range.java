/*
 * Holds a start Point and an end Point in final fields, created through the static factories or by
 * Jackson from the "startPoint" and "endPoint" JSON properties.
 */
package io.obrifen.doc.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Range implements DocumentRange {
    private final Point _startPoint;
    private final Point _endPoint;

    /**
     * Jackson calls this private constructor; the property names match what the getters produce,
     * so a serialized Range can be read back.
     */
    @JsonCreator
    private Range(@JsonProperty("startPoint") Point startPoint, @JsonProperty("endPoint") Point endPoint) {
        _startPoint = startPoint;
        _endPoint = endPoint;
    }

    public static Range of(Point startPoint, Point endPoint) {
        return new Range(startPoint, endPoint);
    }

    /**
     * Builds each Point with Point.of from its path and offset.
     */
    public static Range of(Path startPath, int startOffset, Path endPath, int endOffset) {
        return new Range(Point.of(startPath, startOffset), Point.of(endPath, endOffset));
    }

    public Point getStartPoint() {
        return _startPoint;
    }

    public Point getEndPoint() {
        return _endPoint;
    }
}
