/*
 * Inline item that counts each run added to it.
 */
package io.obrifen.doc.io.schema.pdf;

import java.util.Collection;

public class PDFInlineSpaces extends PDFInlineItem {
    /**
     * Left without an initialiser so that counts from addRun calls made inside the super
     * constructor survive; an "= 0" would reset them.
     */
    private int _spaceCount;
    public PDFInlineSpaces() {}

    public PDFInlineSpaces(PDFRun run) {
        super(run);
    }

    public PDFInlineSpaces(Collection<PDFRun> runs) {
        super(runs);
    }

    @Override
    public void addRun(PDFRun run) {
        super.addRun(run);
        _spaceCount ++;
    }

    public int getSpaceCount() {
        return _spaceCount;
    }
}
