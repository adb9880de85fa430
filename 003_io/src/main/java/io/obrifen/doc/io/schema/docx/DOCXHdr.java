/*
 * Header wrapper that keeps the concrete XWPFHeader, so getXWPF returns it without a cast, and
 * routes visitors to their header visit method.
 */
package io.obrifen.doc.io.schema.docx;

import org.apache.poi.xwpf.usermodel.XWPFHeader;

/**
 * An abstract wrapper of header.
 *
 */
public class DOCXHdr extends AbstractHdrFtr {
    private final XWPFHeader _xwpf;

    public DOCXHdr(XWPFHeader xwpfHeader) {
        super(xwpfHeader);
        _xwpf = xwpfHeader;
    }

    @Override
    public Object accept(IDOCXVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public XWPFHeader getXWPF() {
        return _xwpf;
    }
}
