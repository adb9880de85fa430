/*
 * Holds the document's sections in insertion order, plus an even-and-odd headers flag that is
 * false until set; getSections returns the live list.
 */
package io.obrifen.doc.io.schema.pdf;

import java.util.ArrayList;
import java.util.List;

public class PDFDocument implements IPDFElement {
    private final List<PDFSection> _sections = new ArrayList<>();
    private boolean _evenAndOddHeaders;

    public List<PDFSection> getSections() {
        return _sections;
    }

    public void addSection(PDFSection section) {
        _sections.add(section);
    }

    public boolean isEvenAndOddHeaders() {
        return _evenAndOddHeaders;
    }

    public void setEvenAndOddHeaders(boolean evenAndOddHeaders) {
        _evenAndOddHeaders = evenAndOddHeaders;
    }
}
