/*
 * Declares the run-property accessors offered over an XmlBeans element reachable through getCT.
 * On/off flags are read through is methods that return primitive boolean. Valued properties come
 * back as schema enums, boxed numbers, a String, a DOCXBorder wrapper or raw CT elements. Every
 * getter has a matching setter that takes the same type.
 */
package io.obrifen.doc.io.schema.docx;

import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STVerticalAlignRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFitText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLanguage;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTUnderline;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STEm;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHighlightColor;

public interface IDOCXRPr extends ICTElement {
    boolean isB();

    void setB(boolean b);

    boolean isBCs();

    void setBCs(boolean bCs);

    /**
     * The border is the only property typed with a wrapper from this package; the other complex
     * properties use raw CT types.
     */
    DOCXBorder getBdr();

    void setBdr(DOCXBorder bdr);

    boolean isCaps();

    void setCaps(boolean caps);

    CTColor getColor();

    void setColor(CTColor color);

    boolean isCs();

    void setCs(boolean cs);

    boolean isDstrike();

    void setDstrike(boolean dstrike);

    STEm.Enum getEm();

    void setEm(STEm.Enum em);

    boolean isEmboss();

    void setEmboss(boolean emboss);

    CTFitText getFitText();

    void setFitText(CTFitText fitText);

    STHighlightColor.Enum getHighlight();

    void setHighlight(STHighlightColor.Enum highlight);

    boolean isI();

    void setI(boolean i);

    boolean isICs();

    void setICs(boolean iCs);

    boolean isImprint();

    void setImprint(boolean imprint);

    /**
     * The Double getters, this one included, can return null, which a primitive could not; what
     * null means is left to the implementing class.
     */
    Double getKern();

    void setKern(Double kern);

    CTLanguage getLang();

    void setLang(CTLanguage lang);

    boolean isNoProof();

    void setNoProof(boolean noProof);

    boolean isOMath();

    void setOMath(boolean oMath);

    boolean isOutline();

    void setOutline(boolean outline);

    Double getPosition();

    void setPosition(Double position);

    CTFonts getRFonts();

    void setRFonts(CTFonts rFonts);

    String getRStyle();

    void setRStyle(String rStyle);

    boolean isRtl();

    void setRtl(boolean rtl);

    boolean isShadow();

    void setShadow(boolean shadow);

    CTShd getShd();

    void setShd(CTShd shd);

    boolean isSmallCaps();

    void setSmallCaps(boolean smallCaps);

    boolean isSnapToGrid();

    void setSnapToGrid(boolean snapToGrid);

    Double getSpacing();

    void setSpacing(Double spacing);

    boolean isSpecVanish();

    void setSpecVanish(boolean specVanish);

    boolean isStrike();

    void setStrike(boolean strike);

    Double getSz();

    void setSz(Double sz);

    Double getSzCs();

    void setSzCs(Double szCs);

    CTUnderline getU();

    void setU(CTUnderline u);

    boolean isVanish();

    void setVanish(boolean vanish);

    /**
     * Vertical alignment uses the shared-types enum STVerticalAlignRun rather than an enum from
     * the wordprocessing main namespace.
     */
    STVerticalAlignRun.Enum getVertAlign();

    void setVertAlign(STVerticalAlignRun.Enum vertAlign);

    Integer getW();

    void setW(Integer w);

    boolean isWebHidden();

    void setWebHidden(boolean webHidden);
}
