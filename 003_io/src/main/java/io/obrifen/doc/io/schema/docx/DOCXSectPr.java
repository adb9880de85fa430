/*
 * Wraps one section-properties element of a Word document and exposes its page size, margins,
 * header and footer offsets, gutter, title-page flag, section break type and header and footer
 * reference ids. The numeric getters read the BigInteger values stored in the XML and return them
 * as Double in the same raw units. Each numeric setter first creates the page size or page margin
 * child if it is missing, then truncates the Double to a long. Header and footer references are
 * sorted by type once in the constructor and cached, so the id getters reflect the element as it
 * was when wrapped.
 */
package io.obrifen.doc.io.schema.docx;

import io.obrifen.doc.io.schema.utils.Util;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.poi.ooxml.util.POIXMLUnits;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHdrFtrRef;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHdrFtr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STSectionMark;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DOCXSectPr implements ICTElement {
    private static final Logger log = LoggerFactory.getLogger(DOCXSectPr.class);

    /**
     * The wrapped element; every getter and setter reads and writes it directly, so changes are
     * visible to anything else holding the same element.
     */
    private final CTSectPr _ct;
    /**
     * Body elements assigned to this section by callers; getBodyElements returns this same list,
     * so edits to the returned list change what the section holds.
     */
    private List<AbstractBodyElement> _bodyElements = new ArrayList<>();

    /**
     * One cached reference per header type, null when the section has no reference of that type.
     */
    private CTHdrFtrRef _firstHdrRef;
    private CTHdrFtrRef _defaultHdrRef;
    private CTHdrFtrRef _evenHdrRef;

    private CTHdrFtrRef _firstFtrRef;
    private CTHdrFtrRef _defaultFtrRef;
    private CTHdrFtrRef _evenFtrRef;

    /**
     * Each reference is matched to first, default or even by its type attribute. When two
     * references share a type, the later one in the array wins, and a reference of any other type,
     * or with no type, is ignored. The caches are not refreshed if references are added to the
     * element afterwards.
     */
    public DOCXSectPr(CTSectPr sectPr) {
        _ct = sectPr;

        CTHdrFtrRef[] hdrs = _ct.getHeaderReferenceArray();
        for (CTHdrFtrRef hdr : hdrs) {
            STHdrFtr.Enum type = hdr.getType();
            if (STHdrFtr.FIRST.equals(type)) {
                _firstHdrRef = hdr;
            } else if (STHdrFtr.DEFAULT.equals(type)) {
                _defaultHdrRef = hdr;
            } else if (STHdrFtr.EVEN.equals(type)) {
                _evenHdrRef = hdr;
            }
        }

        CTHdrFtrRef[] ftrs = _ct.getFooterReferenceArray();
        for (CTHdrFtrRef ftr : ftrs) {
            STHdrFtr.Enum type = ftr.getType();
            if (STHdrFtr.FIRST.equals(type)) {
                _firstFtrRef = ftr;
            } else if (STHdrFtr.DEFAULT.equals(type)) {
                _defaultFtrRef = ftr;
            } else if (STHdrFtr.EVEN.equals(type)) {
                _evenFtrRef = ftr;
            }
        }
    }

    @Override
    public CTSectPr getCT() {
        return _ct;
    }

    /**
     * Appends in the given order after any elements already held; passing the same list twice adds
     * its elements twice.
     */
    public void addBodyElements(List<AbstractBodyElement> elements) {
        _bodyElements.addAll(elements);
    }

    public List<AbstractBodyElement> getBodyElements() {
        return _bodyElements;
    }

    public Double getPageWidth() {
        // Returns null when pgSz or its w is absent, or when w is not a BigInteger (Util logs that
        // case). The value is in the raw units stored in the XML.
        return Optional.ofNullable(_ct.getPgSz())
                .map(CTPageSz::getW)
                .filter(x -> Util.isTypeSupported(log, x, BigInteger.class, "DOCXSectPr.getPageWidth"))
                .map(BigInteger.class::cast)
                .map(BigInteger::doubleValue)
                .orElse(null);
    }

    /**
     * pgSz is created first so that the following getPgSz call finds it. A null width throws
     * NullPointerException on unboxing, and a fraction is dropped toward zero, so 12240.9 is
     * stored as 12240.
     */
    public void setPageWidth(Double width) {
        if (_ct.getPgSz() == null) {
            _ct.addNewPgSz();
        }
        _ct.getPgSz().setW(BigInteger.valueOf(width.longValue()));
    }

    /**
     * Same rule as getPageWidth, applied to the h attribute.
     */
    public Double getPageHeight() {
        return Optional.ofNullable(_ct.getPgSz())
                .map(CTPageSz::getH)
                .filter(x -> Util.isTypeSupported(log, x, BigInteger.class, "DOCXSectPr.getPageHeight"))
                .map(BigInteger.class::cast)
                .map(BigInteger::doubleValue)
                .orElse(null);
    }

    public void setPageHeight(Double height) {
        if (_ct.getPgSz() == null) {
            _ct.addNewPgSz();
        }
        _ct.getPgSz().setH(BigInteger.valueOf(height.longValue()));
    }

    /**
     * The margin getters below follow the same null-when-absent rule as getPageWidth; the header,
     * footer and gutter getters return 0.0 when absent.
     */
    public Double getMarginTop() {
        return Optional.ofNullable(_ct.getPgMar())
                .map(CTPageMar::getTop)
                .filter(x -> Util.isTypeSupported(log, x, BigInteger.class, "DOCXSectPr.getMarginTop"))
                .map(BigInteger.class::cast)
                .map(BigInteger::doubleValue)
                .orElse(null);
    }

    /**
     * Works like setPageWidth: pgMar is created if missing, the value is truncated to a long, and
     * null throws on unboxing. Creating pgMar here does not fill in its other margins.
     */
    public void setMarginTop(Double top) {
        if (_ct.getPgMar() == null) {
            _ct.addNewPgMar();
        }
        _ct.getPgMar().setTop(BigInteger.valueOf(top.longValue()));
    }

    public Double getMarginLeft() {
        return Optional.ofNullable(_ct.getPgMar())
                .map(CTPageMar::getLeft)
                .filter(x -> Util.isTypeSupported(log, x, BigInteger.class, "DOCXSectPr.getMarginLeft"))
                .map(BigInteger.class::cast)
                .map(BigInteger::doubleValue)
                .orElse(null);
    }

    public void setMarginLeft(Double left) {
        if (_ct.getPgMar() == null) {
            _ct.addNewPgMar();
        }
        _ct.getPgMar().setLeft(BigInteger.valueOf(left.longValue()));
    }

    public Double getMarginBottom() {
        return Optional.ofNullable(_ct.getPgMar())
                .map(CTPageMar::getBottom)
                .filter(x -> Util.isTypeSupported(log, x, BigInteger.class, "DOCXSectPr.getMarginBottom"))
                .map(BigInteger.class::cast)
                .map(BigInteger::doubleValue)
                .orElse(null);
    }

    public void setMarginBottom(Double bottom) {
        if (_ct.getPgMar() == null) {
            _ct.addNewPgMar();
        }
        _ct.getPgMar().setBottom(BigInteger.valueOf(bottom.longValue()));
    }

    public Double getMarginRight() {
        return Optional.ofNullable(_ct.getPgMar())
                .map(CTPageMar::getRight)
                .filter(x -> Util.isTypeSupported(log, x, BigInteger.class, "DOCXSectPr.getMarginRight"))
                .map(BigInteger.class::cast)
                .map(BigInteger::doubleValue)
                .orElse(null);
    }

    public void setMarginRight(Double right) {
        if (_ct.getPgMar() == null) {
            _ct.addNewPgMar();
        }
        _ct.getPgMar().setRight(BigInteger.valueOf(right.longValue()));
    }

    /**
     * @return header offset
     */
    public Double getHeaderFromTop() {
        return Optional.ofNullable(_ct.getPgMar())
                .map(CTPageMar::getHeader)
                .filter(x -> Util.isTypeSupported(log, x, BigInteger.class, "DOCXSectPr.getHeaderOffset"))
                .map(BigInteger.class::cast)
                .map(BigInteger::doubleValue)
                .orElse(0.0);
    }

    /**
     * @param headerFromTop header offset
     */
    public void setHeaderFromTop(Double headerFromTop) {
        if (_ct.getPgMar() == null) {
            _ct.addNewPgMar();
        }
        _ct.getPgMar().setHeader(BigInteger.valueOf(headerFromTop.longValue()));
    }

    /**
     * @return footer offset
     */
    public Double getFooterFromBottom() {
        return Optional.ofNullable(_ct.getPgMar())
                .map(CTPageMar::getFooter)
                .filter(x -> Util.isTypeSupported(log, x, BigInteger.class, "DOCXSectPr.getFooterOffset"))
                .map(BigInteger.class::cast)
                .map(BigInteger::doubleValue)
                .orElse(0.0);
    }

    /**
     * @param footerFromBottom footer offset
     */
    public void setFooterFromBottom(Double footerFromBottom) {
        if (_ct.getPgMar() == null) {
            _ct.addNewPgMar();
        }
        _ct.getPgMar().setFooter(BigInteger.valueOf(footerFromBottom.longValue()));
    }

    public Double getGutter() {
        return Optional.ofNullable(_ct.getPgMar())
                .map(CTPageMar::getGutter)
                .filter(x -> Util.isTypeSupported(log, x, BigInteger.class, "DOCXSectPr.getGutter"))
                .map(BigInteger.class::cast)
                .map(BigInteger::doubleValue)
                .orElse(0.0);
    }

    public void setGutter(Double gutter) {
        if (_ct.getPgMar() == null) {
            _ct.addNewPgMar();
        }
        _ct.getPgMar().setGutter(BigInteger.valueOf(gutter.longValue()));
    }

    /**
     * An absent element means off. A present element without a val attribute counts as on, and
     * otherwise val is parsed as an on/off value.
     */
    public boolean isTitlePg() {
        CTOnOff onOff = _ct.getTitlePg();
        return onOff != null && (!onOff.isSetVal() || POIXMLUnits.parseOnOff(onOff));
    }

    public void setTitlePg(boolean titlePg) {
        // Reuses an existing titlePg element, so repeated calls do not add a second one. Val is
        // always written explicitly, even for true.
        CTOnOff onOff = _ct.isSetTitlePg() ? _ct.getTitlePg() : _ct.addNewTitlePg();
        onOff.setVal(titlePg);
    }

    /**
     * When the type element or its val is absent, this returns NEXT_PAGE rather than null, so
     * callers always receive a break type.
     */
    public STSectionMark.Enum getType() {
        CTSectType type = _ct.getType();
        if (type != null && type.isSetVal()) {
            return type.getVal();
        }
        return STSectionMark.NEXT_PAGE;
    }

    /**
     * Null is ignored and leaves any existing type unchanged, so this cannot remove the element.
     */
    public void setType(STSectionMark.Enum type) {
        if (type == null) {
            return;
        }

        if (_ct.getType() == null) {
            _ct.addNewType();
        }
        _ct.getType().setVal(type);
    }

    /**
     * Ids come from the references cached in the constructor; each returns null when no reference
     * of that type was found.
     */
    public String getFirstHeaderId() {
        return _firstHdrRef != null ? _firstHdrRef.getId() : null;
    }

    public String getDefaultHeaderId() {
        return _defaultHdrRef != null ? _defaultHdrRef.getId() : null;
    }

    public String getEvenHeaderId() {
        return _evenHdrRef != null ? _evenHdrRef.getId() : null;
    }

    public String getFirstFooterId() {
        return _firstFtrRef != null ? _firstFtrRef.getId() : null;
    }

    public String getDefaultFooterId() {
        return _defaultFtrRef != null ? _defaultFtrRef.getId() : null;
    }

    public String getEvenFooterId() {
        return _evenFtrRef != null ? _evenFtrRef.getId() : null;
    }
}
