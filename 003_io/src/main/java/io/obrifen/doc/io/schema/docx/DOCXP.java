package io.obrifen.doc.io.schema.docx;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;

/**
 * An abstract wrapper of DOCX paragraph.
 *
 */
public class DOCXP extends AbstractBodyElement implements IDOCXRPrHolder {
    private final XWPFParagraph _xwpf;
    private final CTP _ct;
    private final AbstractBody _parent;
    private DOCXPPr _pPr;
    private List<DOCXR> _runs = new ArrayList<>();

    public DOCXP(XWPFParagraph xwpfParagraph, AbstractBody parent) {
        _xwpf = xwpfParagraph;
        _ct = _xwpf.getCTP();
        _parent = parent;
        // Paragraph properties are wrapped only if present; getPPr(true) adds them on demand.
        _pPr = _ct.isSetPPr() ? new DOCXPPr(_ct.getPPr(), this) : null;
        // Runs are wrapped once here; only runs added through createRun appear in this list
        // afterwards.
        _runs = getRunsFromXWPF();
    }
    @Override
    public CTP getCT() {
        return _ct;
    }

    @Override
    public Object accept(IDOCXVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public XWPFParagraph getXWPF() {
        return _xwpf;
    }

    @Override
    public AbstractBody getParent() {
        return _parent;
    }

    public DOCXPPr getPPr() {
        return getPPr(false);
    }

    public DOCXPPr getPPr(boolean create) {
        if (create) {
            if (_pPr == null)
                _pPr = new DOCXPPr(_ct.addNewPPr(), this);
        }
        return _pPr;
    }

    /**
     * pPr must be non-null. A copy of its CT replaces the paragraph's pPr in the XML, and getPPr
     * then returns a wrapper of that copy.
     */
    public void setPPr(DOCXPPr pPr) {
        _pPr = pPr;
        _ct.setPPr(_pPr.getCT());
        // The paragraph holds a copy of that element, so the wrapper kept is one of the copy.
        _pPr = new DOCXPPr(_ct.getPPr(), this);
        if (!this.equals(_pPr.getParent()))
            _pPr.setParent(this);
    }
    /**
     * Tracks the wrapper field, which is set at construction, by getPPr(true) and by setPPr.
     */
    public boolean isSetPPr() {
        return _pPr != null;
    }

    public List<DOCXR> getRuns() {
        return _runs;
    }
    public DOCXR createRun() {
        DOCXR run = new DOCXR(_xwpf.createRun(), this);
        _runs.add(run);
        return run;
    }
    private List<DOCXR> getRunsFromXWPF() {
        return _xwpf.getRuns().stream()
                .map((x) -> new DOCXR(x, this))
                .collect(Collectors.toList());
    }
}
