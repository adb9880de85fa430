/*
 * Wraps a POI border XML element and fills in defaults on construction: a single line style, size
 * 4 and color auto. Getters turn the XML values into hex color strings and doubles. Most setters
 * replace null input with a default before writing back.
 */
package io.obrifen.doc.io.schema.docx;

import io.obrifen.doc.api.impl.node.style.Color;
import io.obrifen.doc.io.schema.docx.utils.DataConvertUtil;
import io.obrifen.doc.io.schema.utils.Util;

import java.math.BigInteger;
import java.util.Optional;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STThemeColor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract wrapper of DOCX Border.
 * <p>
 * Reference: <ol><li>apache poi ooxml {@link CTBorder}. </li></ol>
 *
 */
public class DOCXBorder implements ICTElement {
    private static final Logger log = LoggerFactory.getLogger(DOCXBorder.class);
    private final CTBorder _ct;

    public DOCXBorder(CTBorder ctBorder) {
        _ct = ctBorder;
        if (_ct.getVal() == null)
            _ct.setVal(STBorder.SINGLE);
        if (!_ct.isSetSz())
            _ct.setSz(BigInteger.valueOf(4));
        if (!_ct.isSetColor())
            _ct.setColor("auto");
    }

    @Override
    public CTBorder getCT() {
        return _ct;
    }

    public String getColor() {
        if (_ct.isSetColor()) {
            Object color = _ct.getColor();
            // auto is reported as black. Any other value is formatted as hex only when
            // Util.isTypeSupported accepts it as a byte array; otherwise the result is null.
            if ("auto".equals(color)) {
                return "#000000";
            } else if (Util.isTypeSupported(log, color, byte[].class, "CTBorder.getColor")
            ) {
                return Color.toHexString((byte[]) color);
            }
        }
        return null;
    }
    public void setColor(String color) {
        // A non-null color is converted to bytes before storing; null stores "auto", read back as
        // black.
        _ct.setColor(color != null ? Color.toBytes(color) : "auto");
    }
    /**
     * Get border width. Default is 4.
     * @return the border width
     */
    public Double getSz() {
        // An unset size reads back as DataConvertUtil.DOCX_DEF_BORDER_WIDTH rather than as zero.
        return Optional.ofNullable(_ct.getSz()).map(BigInteger::doubleValue).orElse(DataConvertUtil.DOCX_DEF_BORDER_WIDTH);
    }
    public void setSz(Double sz) {
        if (sz == null || sz <= 0) {
            sz = DataConvertUtil.DOCX_DEF_BORDER_WIDTH;
        }
        // The fraction is truncated, so 6.9 is stored as 6. Null, zero and negative sizes are
        // replaced by the default first.
        _ct.setSz(BigInteger.valueOf(sz.longValue()));
    }
    public STBorder.Enum getVal() {
        return _ct.getVal();
    }
    public void setVal(STBorder.Enum val) {
        // Null restores single, the same default the constructor applies.
        _ct.setVal(val != null ? val : STBorder.SINGLE);
    }
    public Double getSpace() {
        return Optional.ofNullable(_ct.getSpace()).map(BigInteger::doubleValue).orElse(0d);
    }
    public void setSpace(Double space) {
        // space must be non-null. The fraction is dropped, so 2.5 is stored as 2.
        _ct.setSpace(BigInteger.valueOf(space.longValue()));
    }
    public Object getFrame() {
        return _ct.getFrame();
    }

    public void setFrame(Object frame) {
        _ct.setFrame(frame);
    }

    public Object getShadow() {
        return _ct.getShadow();
    }

    public void setShadow(Object shadow) {
        _ct.setShadow(shadow);
    }
    public STThemeColor.Enum getThemeColor() {
        return _ct.getThemeColor();
    }

    public void setThemeColor(STThemeColor.Enum themeColor) {
        _ct.setThemeColor(themeColor);
    }
    public byte[] getThemeTint() {
        return _ct.getThemeTint();
    }

    public void setThemeTint(byte[] themeTint) {
        _ct.setThemeTint(themeTint);
    }
    public byte[] getThemeShade() {
        return _ct.getThemeShade();
    }

    public void setThemeShade(byte[] themeShade) {
        _ct.setThemeShade(themeShade);
    }
}
