package io.obrifen.doc.io.schema.pdf.render;

import io.obrifen.doc.io.schema.pdf.PDFComponent;

import org.apache.pdfbox.pdmodel.PDPageContentStream;

/**
 * The renderer used to render a component.
 * This is an abstract class extended by specific component renderer eg.ImageRenderer.
 */
public abstract class ComponentRenderer implements IRenderer {
    private final PDFComponent  _pdfComp;
    private final DocumentRenderer  _root;
    private final ParagraphRenderer _parent;
    private float          _y;
    private final float    _leftX;

    /**
     * Initializes a component renderer.
     * @param pdfComponent the object which holds the component data
     * @param parent the object holding the sub-renderers
     * @param leftX the start position in x-Axis
     */
    public ComponentRenderer(PDFComponent pdfComponent, ParagraphRenderer parent,
                             float leftX) {
        _pdfComp = pdfComponent;
        // The root is taken from the parent, so the parent must not be null. Every renderer under
        // one root draws to the same content stream.
        _root = parent.getRootRenderer();
        _parent = parent;
        // The baseline is fixed here, so later moves of the parent's cursor do not shift it. The
        // 3-unit drop places the component below the cursor, since PDF y grows upward.
        _y = _parent.getCursorY() - 3.0f;
        _leftX = leftX;
    }

    /**
     * Returns the root object.
     * @return the root object.
     */
    @Override
    public DocumentRenderer getRootRenderer(){
        return _root;
    }

    /**
     * Returns the PDPageContentStream of the renderer.
     * @return the PDPageContentStream.
     */
    @Override
    public PDPageContentStream getCS(){
        // This is read from the root on each call rather than cached, so it follows whatever
        // stream the root currently holds.
        return _root.getCS();
    }

    /**
     * Returns the data object of the PDF component.
     * @return the data object of the PDF component.
     */
    public PDFComponent getPDFComponent(){
        return _pdfComp;
    }

    /**
     * Returns the indentation from left.
     * @return the indentation from left.
     */
    public float getLeftX(){
        return _leftX;
    }

    /**
     * Returns the starting position of the renderer.
     * @return the starting position of the renderer.
     */
    public float getY(){
        return _y;
    }
}
