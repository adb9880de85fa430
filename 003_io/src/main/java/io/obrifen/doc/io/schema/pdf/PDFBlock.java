/*
 * Block carrying a paragraph alignment, which is LEFT until set; setAlign stores any value,
 * including null.
 */
package io.obrifen.doc.io.schema.pdf;

import io.obrifen.doc.api.impl.node.style.ParagraphStyle;

public class PDFBlock implements IPDFElement {
    private ParagraphStyle.Align _align = ParagraphStyle.Align.LEFT;

    public ParagraphStyle.Align getAlign() {
        return _align;
    }

    public void setAlign(ParagraphStyle.Align align) {
        _align = align;
    }
}
