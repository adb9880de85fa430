/*
 * Wraps the styles part of a Word document with its owning DOCXDocument. At construction it also
 * reads out the document-wide default paragraph properties, so callers can get them without
 * walking the XML again.
 */
package io.obrifen.doc.io.schema.docx;

import java.util.Optional;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDocDefaults;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPrDefault;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPrGeneral;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyles;

public class DOCXStyles implements IXWPFElement {
    private final CTStyles _ct;
    private final DOCXDocument _parent;
    private final CTPPrGeneral _pPrDefault;

    public DOCXStyles(CTStyles ctStyle, DOCXDocument parent) {
        this._ct = ctStyle;
        this._parent = parent;
        // Walks docDefaults, then pPrDefault, then pPr; if any link is absent the default stays
        // null, so callers of getPPrDefault must handle a null result.
        this._pPrDefault = Optional.ofNullable(_ct.getDocDefaults())
                .map(CTDocDefaults::getPPrDefault)
                .map(CTPPrDefault::getPPr)
                .orElse(null);
    }

    @Override
    public Object getXWPF() {
        return null;
    }

    @Override
    public DOCXDocument getParent() {
        return _parent;
    }

    @Override
    public CTStyles getCT() {
        return _ct;
    }

    public CTPPrGeneral getPPrDefault() {
        return _pPrDefault;
    }
}
