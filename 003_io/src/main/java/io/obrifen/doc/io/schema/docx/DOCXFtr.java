/*
 * Footer wrapper that keeps the concrete XWPFFooter, so getXWPF returns it without a cast, and
 * routes visitors to their footer visit method.
 */
package io.obrifen.doc.io.schema.docx;

import org.apache.poi.xwpf.usermodel.XWPFFooter;

/**
 * An abstract wrapper of footer.
 *
 */
public class DOCXFtr extends AbstractHdrFtr {
    private final XWPFFooter _xwpf;

    public DOCXFtr(XWPFFooter xwpfFooter) {
        super(xwpfFooter);
        _xwpf = xwpfFooter;
    }

    @Override
    public Object accept(IDOCXVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public XWPFFooter getXWPF() {
        return _xwpf;
    }
}
