/*
 * Represents an embedded component as a fixed-size inline box on a PDF line. The component style's
 * pixel width and height are converted to points once at construction, and the box is never
 * treated as a space.
 */
package io.obrifen.doc.io.schema.pdf;

import io.obrifen.doc.api.impl.node.ComponentNode;
import io.obrifen.doc.io.schema.utils.UnitUtil;

public class PDFComponent implements PDFInline {
    private final ComponentNode _componentNode;
    private final float _width;
    private final float _height;

    public PDFComponent(ComponentNode componentNode) {
        this._componentNode = componentNode;
        this._width = (float) UnitUtil.pxToPt(_componentNode.getStyle().getWidth());
        this._height = (float) UnitUtil.pxToPt(_componentNode.getStyle().getHeight());
    }

    public ComponentNode getComponentNode() {
        return _componentNode;
    }

    public float getHeight() {
        return _height;
    }

    @Override
    public float getWidth() {
        return _width;
    }

    @Override
    public boolean isSpace() {
        return false;
    }
}
