/*
 * Wraps a CTTcBorders element and keeps one DOCXBorder wrapper per side, built in the constructor
 * only for sides already present in the XML. Each side getter can add the missing XML element on
 * request and then caches its wrapper. getBorders gathers all four sides in a fixed order.
 */
package io.obrifen.doc.io.schema.docx;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders;

public class DOCXTcBorders implements ICTElement {
    private final CTTcBorders _ct;
    private DOCXBorder _top, _right, _bottom, _left;

    public DOCXTcBorders(CTTcBorders borders) {
        _ct = borders;
        if (_ct.isSetTop()) {
            _top = new DOCXBorder(_ct.getTop());
        }
        if (_ct.isSetRight()) {
            _right = new DOCXBorder(_ct.getRight());
        }
        if (_ct.isSetBottom()) {
            _bottom = new DOCXBorder(_ct.getBottom());
        }
        if (_ct.isSetLeft()) {
            _left = new DOCXBorder(_ct.getLeft());
        }
    }

    @Override
    public CTTcBorders getCT() {
        return _ct;
    }

    public DOCXBorder[] getBorders() {
        return getBorders(false);
    }

    /**
     * Order is top, right, bottom, left. For XML holding only a top border, getBorders(false)
     * gives {top, null, null, null}, while getBorders(true) first adds the three missing elements.
     */
    public DOCXBorder[] getBorders(boolean create) {
        return new DOCXBorder[] {
            getTop(create), getRight(create), getBottom(create), getLeft(create)
        };
    }

    /**
     * Reads the XML rather than the cached wrappers, so it is true only when no side element is
     * present.
     */
    public boolean isBordersEmpty() {
        return !_ct.isSetTop() && !_ct.isSetLeft() && !_ct.isSetBottom() && !_ct.isSetRight();
    }

    public DOCXBorder getTop() {
        return getTop(false);
    }

    public DOCXBorder getTop(boolean create) {
        if (_top == null && create) {
            _top = new DOCXBorder(_ct.addNewTop());
        }
        return _top;
    }

    public DOCXBorder getLeft() {
        return getLeft(false);
    }

    public DOCXBorder getLeft(boolean create) {
        if (_left == null && create) {
            _left = new DOCXBorder(_ct.addNewLeft());
        }
        return _left;
    }

    public DOCXBorder getBottom() {
        return getBottom(false);
    }

    public DOCXBorder getBottom(boolean create) {
        if (_bottom == null && create) {
            _bottom = new DOCXBorder(_ct.addNewBottom());
        }
        return _bottom;
    }

    public DOCXBorder getRight() {
        return getRight(false);
    }

    public DOCXBorder getRight(boolean create) {
        if (_right == null && create) {
            _right = new DOCXBorder(_ct.addNewRight());
        }
        return _right;
    }
}
