/*
 * Mutable value object for one border, holding its width, line style and AWT colour; the setters
 * store values unchanged, with no range or null checks.
 */
package io.obrifen.doc.io.schema.pdf;

import io.obrifen.doc.api.impl.node.style.TableCellStyle;

import java.awt.Color;

public class PDFBorder implements IPDFElement {
    private float _width;
    /**
     * Width defaults to 0, style to SOLID, and colour to black.
     */
    private TableCellStyle.Border.Style _style = TableCellStyle.Border.Style.SOLID;
    private Color _color = Color.BLACK;

    public float getWidth() {
        return _width;
    }

    public void setWidth(float width) {
        this._width = width;
    }

    public TableCellStyle.Border.Style getStyle() {
        return _style;
    }

    public void setStyle(TableCellStyle.Border.Style style) {
        this._style = style;
    }

    public Color getColor() {
        return _color;
    }

    public void setColor(Color color) {
        this._color = color;
    }
}
