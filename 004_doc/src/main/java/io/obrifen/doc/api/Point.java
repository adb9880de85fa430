package io.obrifen.doc.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A place in the document: the path of a node and a character offset inside it. Immutable; in
 * JSON {@code {"path":[...],"offset":n}}.
 */
public final class Point {
    private final Path _path;
    private final int _offset;

    @JsonCreator
    private Point(@JsonProperty("path") Path path, @JsonProperty("offset") int offset) {
        _path = path;
        _offset = offset;
    }

    /**
     * @param path the path of the node
     * @param offset the offset inside the node; callers may use -1 for "the end"
     * @return a new point
     */
    public static Point of(Path path, int offset) {
        return new Point(path, offset);
    }

    public Path getPath() {
        return _path;
    }

    public int getOffset() {
        return _offset;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Point && _offset == ((Point) o)._offset && Objects.equals(_path, ((Point) o)._path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_path, _offset);
    }

    @Override
    public String toString() {
        return _path + ":" + _offset;
    }
}
