/*
 * Plain PDFInlineItem subclass with public constructors; width tracking comes from the base class.
 */
package io.obrifen.doc.io.schema.pdf;

import java.util.Collection;

public class PDFInlineTexts extends PDFInlineItem {
    public PDFInlineTexts() {}

    public PDFInlineTexts(PDFRun run) {
        super(run);
    }

    public PDFInlineTexts(Collection<PDFRun> runs) {
        super(runs);
    }
}
