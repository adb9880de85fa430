/*
 * Keeps blocks in insertion order; getBlocks returns the live list, so changes made through it are
 * seen here.
 */
package io.obrifen.doc.io.schema.pdf;

import java.util.ArrayList;
import java.util.List;

public class PDFContainer implements IPDFElement {
    private final List<PDFBlock> _blocks = new ArrayList<>();

    public List<PDFBlock> getBlocks() {
        return _blocks;
    }

    public void addBlock(PDFBlock block) {
        _blocks.add(block);
    }
}
