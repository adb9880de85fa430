/*
 * Wraps one WordprocessingML run-properties bean (CTRPr) and exposes its children as typed getter
 * and setter pairs. Each getter reads only the first element of the matching repeated child array
 * and returns a fallback (false, null, or a fixed value) when that array is empty. Each setter
 * reuses that first element, or appends a new one when none exists, so a setter never adds more
 * than one element. All run state lives in the shared bean returned by getCT; the only extra state
 * is a cached border wrapper and the owning DOCXR link, which setParent keeps two-way.
 */
package io.obrifen.doc.io.schema.docx;

import io.obrifen.doc.io.schema.docx.utils.DataConvertUtil;
import io.obrifen.doc.io.schema.utils.Util;

import java.math.BigInteger;

import org.apache.poi.ooxml.util.POIXMLUnits;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STVerticalAlignRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTEm;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFitText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHighlight;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHpsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLanguage;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSignedHpsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSignedTwipsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTString;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTextScale;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTUnderline;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTVerticalAlignRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STEm;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHighlightColor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DOCXRPr implements IDOCXRPr{
	private static final Logger log = LoggerFactory.getLogger(DOCXRPr.class);
	
	/**
	 * Every accessor reads and writes this bean directly, so changes are visible at once to any
	 * other holder of the same bean.
	 */
	private final CTRPr _ct;
	/**
	 * Not final because setParent can replace it after construction.
	 */
	private DOCXR _parent;
	
	// cache
	private DOCXBorder _border;
	
	public DOCXRPr(CTRPr rPr, DOCXR parent){
		this._ct = rPr;
		this._parent = parent;
		// The border wrapper is built up front when a bdr element exists; otherwise it stays null
		// and getBdr looks again on each call.
		this._border = _ct.sizeOfBdrArray() > 0 ? new DOCXBorder(_ct.getBdrArray(0)):null;
	}

	@Override
	public CTRPr getCT() {
		return _ct;
	}
	
	public DOCXR getParent() {
		return this._parent;
	}
	
	public void setParent(DOCXR parent){
		this._parent = parent;
		// setRPr is called only when the parent does not already hold an equal object, which stops
		// a link that is already two-way from being set again. A null parent throws
		// NullPointerException here, after the field has already been assigned.
		if (!this.equals(parent.getRPr()))
			parent.setRPr(this);
	}

	@Override
	public boolean isB() {
		CTOnOff[] onoffs = _ct.getBArray();
		// An element with no val attribute counts as on, so an empty bold element gives true. An
		// element with a val is decided by parseOnOff, so a val of false gives false. With no
		// element at all the result is false. Every is* method below follows this same three-case
		// rule.
		return onoffs.length > 0 ? !onoffs[0].isSetVal() || POIXMLUnits.parseOnOff(onoffs[0]) : false;
	}

	@Override
	public void setB(boolean b) {
		// The val attribute is always written, even for true, so an empty element becomes one with
		// an explicit value. Passing false keeps the element and sets its val, rather than
		// removing it.
		CTOnOff b0 = _ct.getBArray().length > 0 ? _ct.getBArray(0) : _ct.addNewB();
		b0.setVal(b);
	}

	@Override
	public boolean isBCs() {
		CTOnOff[] onoffs = _ct.getBCsArray();
		return onoffs.length > 0 ? !onoffs[0].isSetVal() || POIXMLUnits.parseOnOff(onoffs[0]) : false;
	}

	@Override
	public void setBCs(boolean bCs) {
		CTOnOff bCs0 = _ct.getBCsArray().length > 0 ? _ct.getBCsArray(0) : _ct.addNewBCs();
		bCs0.setVal(bCs);
	}

	@Override
	public DOCXBorder getBdr() {
		// The cache is rebuilt from the first bdr element whenever it is null.
		if (_border == null) {
			CTBorder[] bdrs = _ct.getBdrArray();
			// The array is read again here, so a bdr element added to the bean through getCT after
			// construction is still found.
			_border = bdrs.length > 0 ? new DOCXBorder(bdrs[0]):null;
		}
		return _border;
	}

	@Override
	public void setBdr(DOCXBorder bdr) {
		// The given border's content is copied into the first bdr element, which is created if
		// missing, and the cache wraps that element.
		CTBorder bdr0 = _ct.getBdrArray().length > 0 ? _ct.getBdrArray(0) : _ct.addNewBdr();
		bdr0.set(bdr.getCT());
		// The cache wraps the run's own element, not the argument, so later edits through getBdr
		// change this run and leave the caller's border untouched. A null bdr fails on getCT
		// before anything is written, but bdr0 may already have been created.
		_border = new DOCXBorder(bdr0);
	}

	@Override
	public boolean isCaps() {
		CTOnOff[] onoffs = _ct.getCapsArray();
		return onoffs.length > 0 ? !onoffs[0].isSetVal() || POIXMLUnits.parseOnOff(onoffs[0]) : false;
	}

	@Override
	public void setCaps(boolean caps) {
		CTOnOff caps0 = _ct.getCapsArray().length > 0 ? _ct.getCapsArray(0) : _ct.addNewCaps();
		caps0.setVal(caps);
	}

	@Override
	public CTColor getColor() {
		CTColor[] colors = _ct.getColorArray();
		// The live child bean is returned, so editing it changes this run directly.
		return colors.length > 0 ? colors[0] : null;
	}

	@Override
	public void setColor(CTColor color) {
		CTColor color0 = _ct.getColorArray().length > 0 ? _ct.getColorArray(0) : _ct.addNewColor();
		// set copies the argument's content over the existing element, replacing all of its
		// attributes rather than merging them.
		color0.set(color);
	}
	
	@Override
	public boolean isCs() {
		CTOnOff[] onoffs = _ct.getCsArray();
		return onoffs.length > 0 ? !onoffs[0].isSetVal() || POIXMLUnits.parseOnOff(onoffs[0]) : false;
	}

	@Override
	public void setCs(boolean cs) {
		CTOnOff cs0 = _ct.getCsArray().length > 0 ? _ct.getCsArray(0) : _ct.addNewCs();
		cs0.setVal(cs);
	}
	
	@Override
	public boolean isDstrike() {
		CTOnOff[] onoffs = _ct.getDstrikeArray();
		return onoffs.length > 0 ? !onoffs[0].isSetVal() || POIXMLUnits.parseOnOff(onoffs[0]) : false;
	}

	@Override
	public void setDstrike(boolean dstrike) {
		CTOnOff dstrike0 = _ct.getDstrikeArray().length > 0 ? _ct.getDstrikeArray(0) : _ct.addNewDstrike();
		dstrike0.setVal(dstrike);
	}

	@Override
	public STEm.Enum getEm() {
		CTEm[] ems = _ct.getEmArray();
		// Null means either no em element or an element without a val; callers cannot tell the two
		// apart.
		return ems.length > 0 ? ems[0].getVal():null;
	}

	@Override
	public void setEm(STEm.Enum em) {
		CTEm em0 = _ct.getEmArray().length > 0 ? _ct.getEmArray(0) : _ct.addNewEm();
		em0.setVal(em);
	}

	@Override
	public boolean isEmboss() {
		CTOnOff[] onoffs = _ct.getEmbossArray();
		return onoffs.length > 0 ? !onoffs[0].isSetVal() || POIXMLUnits.parseOnOff(onoffs[0]) : false;
	}

	@Override
	public void setEmboss(boolean emboss) {
		CTOnOff emboss0 = _ct.getEmbossArray().length > 0 ? _ct.getEmbossArray(0) : _ct.addNewEmboss();
		emboss0.setVal(emboss);
	}

	@Override
	public CTFitText getFitText() {
		CTFitText[] fitTexts = _ct.getFitTextArray();
		return fitTexts.length > 0 ? fitTexts[0]:null;
	}

	@Override
	public void setFitText(CTFitText fitText) {
		// Index 0 is read after adding, and it is the new element only because the array was
		// empty.
		if (_ct.getFitTextArray().length == 0)
			_ct.addNewFitText();
		_ct.getFitTextArray(0).set(fitText);
	}

	@Override
	public org.openxmlformats.schemas.wordprocessingml.x2006.main.STHighlightColor.Enum getHighlight() {
		CTHighlight[] highlights = _ct.getHighlightArray();
		// A missing highlight is reported as NONE instead of null, so an absent element and an
		// explicit none look the same to callers.
		return highlights.length > 0 ? highlights[0].getVal() : STHighlightColor.NONE;
	}

	@Override
	public void setHighlight(STHighlightColor.Enum highlight) {
		CTHighlight highlight0 = _ct.getHighlightArray().length > 0 ? _ct.getHighlightArray(0) : _ct.addNewHighlight();
		highlight0.setVal(highlight);
	}
	
	@Override
	public boolean isI() {
		CTOnOff[] onoffs = _ct.getIArray();
		return onoffs.length > 0 ? !onoffs[0].isSetVal() || POIXMLUnits.parseOnOff(onoffs[0]) : false;
	}

	@Override
	public void setI(boolean i) {
		CTOnOff i0 = _ct.getIArray().length > 0 ? _ct.getIArray(0) : _ct.addNewI();
		i0.setVal(i);
	}

	@Override
	public boolean isICs() {
		CTOnOff[] onoffs = _ct.getICsArray();
		return onoffs.length > 0 ? !onoffs[0].isSetVal() || POIXMLUnits.parseOnOff(onoffs[0]) : false;
	}

	@Override
	public void setICs(boolean iCs) {
		CTOnOff iCs0 = _ct.getICsArray().length > 0 ? _ct.getICsArray(0) : _ct.addNewICs();
		iCs0.setVal(iCs);
	}

	@Override
	public boolean isImprint() {
		CTOnOff[] onoffs = _ct.getImprintArray();
		return onoffs.length > 0 ? !onoffs[0].isSetVal() || POIXMLUnits.parseOnOff(onoffs[0]) : false;
	}

	@Override
	public void setImprint(boolean imprint) {
		CTOnOff imprint0 = _ct.getImprintArray().length > 0 ? _ct.getImprintArray(0) : _ct.addNewImprint();
		imprint0.setVal(imprint);
	}

	@Override
	public Double getKern() {
		CTHpsMeasure[] kerns = _ct.getKernArray();
		if(kerns.length > 0){
			Object val = kerns[0].getVal();
			// The value is converted only when the check accepts it as a BigInteger; any other
			// type falls through to the default.
			if(Util.isTypeSupported(log, val, BigInteger.class, "CTHpsMeasure.getVal"))
				return ((BigInteger) val).doubleValue();
		}
		// 2.0 is returned when there is no kern element or the check rejects its value. Stored
		// numbers come back unconverted, so a val of 24 returns 24.0.
		return 2.0;
	}

	@Override
	public void setKern(Double kern) {
		CTHpsMeasure kern0 = _ct.getKernArray().length > 0 ? _ct.getKernArray(0) : _ct.addNewKern();
		// longValue truncates toward zero, so 10.7 is stored as 10. A null kern throws
		// NullPointerException after the element may already have been added.
		kern0.setVal(BigInteger.valueOf(kern.longValue()));
	}

	@Override
	public CTLanguage getLang() {
		CTLanguage[] langs = _ct.getLangArray();
		return langs.length > 0 ? langs[0] : null;
	}

	@Override
	public void setLang(CTLanguage lang) {
		if (_ct.getLangArray().length == 0)
			_ct.addNewLang();
		_ct.getLangArray(0).set(lang);
	}

	@Override
	public boolean isNoProof() {
		CTOnOff[] onoffs = _ct.getNoProofArray();
		return onoffs.length > 0 ? !onoffs[0].isSetVal() || POIXMLUnits.parseOnOff(onoffs[0]) : false;
	}

	@Override
	public void setNoProof(boolean noProof) {
		CTOnOff noProof0 = _ct.getNoProofArray().length > 0 ? _ct.getNoProofArray(0) : _ct.addNewNoProof();
		noProof0.setVal(noProof);
	}

	@Override
	public boolean isOMath() {
		CTOnOff[] onoffs = _ct.getOMathArray();
		return onoffs.length > 0 ? !onoffs[0].isSetVal() || POIXMLUnits.parseOnOff(onoffs[0]) : false;
	}

	@Override
	public void setOMath(boolean oMath) {
		CTOnOff oMath0 = _ct.getOMathArray().length > 0 ? _ct.getOMathArray(0) : _ct.addNewOMath();
		oMath0.setVal(oMath);
	}

	@Override
	public boolean isOutline() {
		CTOnOff[] onoffs = _ct.getOutlineArray();
		return onoffs.length > 0 ? !onoffs[0].isSetVal() || POIXMLUnits.parseOnOff(onoffs[0]) : false;
	}

	@Override
	public void setOutline(boolean outline) {
		CTOnOff outline0 = _ct.getOutlineArray().length > 0 ? _ct.getOutlineArray(0) : _ct.addNewOutline();
		outline0.setVal(outline);
	}

	@Override
	public Double getPosition() {
		CTSignedHpsMeasure[] positions = _ct.getPositionArray();
		if(positions.length > 0){
			Object val = positions[0].getVal();
			if(Util.isTypeSupported(log, val, BigInteger.class, "CTSignedHpsMeasure.getVal"))
				return ((BigInteger) val).doubleValue();
		}
		// Unlike kern, size and scale, a missing position gives null rather than a default.
		return null;
	}

	@Override
	public void setPosition(Double position) {
		CTSignedHpsMeasure position0 = _ct.getPositionArray().length > 0 ? _ct.getPositionArray(0) : _ct.addNewPosition();
		// The measure is signed; -3.9 truncates to -3, not -4.
		position0.setVal(BigInteger.valueOf(position.longValue()));
	}

	@Override
	public CTFonts getRFonts() {
		CTFonts[] fonts = _ct.getRFontsArray();
		return fonts.length > 0 ? fonts[0] : null;
	}

	@Override
	public void setRFonts(CTFonts rFonts) {
		if (_ct.getRFontsArray().length == 0)
			_ct.addNewRFonts();
		_ct.getRFontsArray(0).set(rFonts);
		
	}
	
	@Override
	public String getRStyle() {
		CTString[] rStyles = _ct.getRStyleArray();
		// Returns the raw val string of the first rStyle element, or null when there is none.
		return rStyles.length > 0 ? rStyles[0].getVal() : null;
	}

	@Override
	public void setRStyle(String rStyle) {
		// The val is overwritten in place, so an existing style reference is replaced, not
		// appended.
		CTString rStyle0 = _ct.getRStyleArray().length > 0 ? _ct.getRStyleArray(0) : _ct.addNewRStyle();
		rStyle0.setVal(rStyle);
	}

	@Override
	public boolean isRtl() {
		CTOnOff[] onoffs = _ct.getRtlArray();
		return onoffs.length > 0 ? !onoffs[0].isSetVal() || POIXMLUnits.parseOnOff(onoffs[0]) : false;
	}

	@Override
	public void setRtl(boolean rtl) {
		CTOnOff rtl0 = _ct.getRtlArray().length > 0 ? _ct.getRtlArray(0) : _ct.addNewRtl();
		rtl0.setVal(rtl);
	}

	@Override
	public boolean isShadow() {
		CTOnOff[] onoffs = _ct.getShadowArray();
		return onoffs.length > 0 ? !onoffs[0].isSetVal() || POIXMLUnits.parseOnOff(onoffs[0]) : false;
	}

	@Override
	public void setShadow(boolean shadow) {
		CTOnOff shadow0 = _ct.getShadowArray().length > 0 ? _ct.getShadowArray(0) : _ct.addNewShadow();
		shadow0.setVal(shadow);
	}

	@Override
	public CTShd getShd() {
		CTShd[] shds = _ct.getShdArray();
		return shds.length > 0 ? shds[0] : null;
	}

	@Override
	public void setShd(CTShd shd) {
		if (_ct.getShdArray().length == 0)
			_ct.addNewShd();
		_ct.getShdArray(0).set(shd);
	}
	
	@Override
	public boolean isSmallCaps() {
		CTOnOff[] onoffs = _ct.getSmallCapsArray();
		return onoffs.length > 0 ? !onoffs[0].isSetVal() || POIXMLUnits.parseOnOff(onoffs[0]) : false;
	}

	@Override
	public void setSmallCaps(boolean smallCaps) {
		CTOnOff smallCaps0 = _ct.getSmallCapsArray().length > 0 ? _ct.getSmallCapsArray(0) : _ct.addNewSmallCaps();
		smallCaps0.setVal(smallCaps);
	}

	@Override
	public boolean isSnapToGrid() {
		CTOnOff[] onoffs = _ct.getSnapToGridArray();
		return onoffs.length > 0 ? !onoffs[0].isSetVal() || POIXMLUnits.parseOnOff(onoffs[0]) : false;
	}

	@Override
	public void setSnapToGrid(boolean snapToGrid) {
		CTOnOff snapToGrid0 = _ct.getSnapToGridArray().length > 0 ? _ct.getSnapToGridArray(0) : _ct.addNewSnapToGrid();
		snapToGrid0.setVal(snapToGrid);
	}

	@Override
	public Double getSpacing() {
		CTSignedTwipsMeasure[] spacings = _ct.getSpacingArray();
		if(spacings.length > 0){
			Object val = spacings[0].getVal();
			// The stored twips value is returned unconverted; a val of -20 returns -20.0.
			if(Util.isTypeSupported(log, val, BigInteger.class, "CTSignedTwipsMeasure.getVal"))
				return ((BigInteger) val).doubleValue();
		}
		return null;
	}

	@Override
	public void setSpacing(Double spacing) {
		CTSignedTwipsMeasure spacing0 = _ct.getSpacingArray().length > 0 ? _ct.getSpacingArray(0) : _ct.addNewSpacing();
		// Fractions are dropped the same way as in the other measure setters: 15.5 is stored as
		// 15.
		spacing0.setVal(BigInteger.valueOf(spacing.longValue()));
	}

	@Override
	public boolean isSpecVanish() {
		CTOnOff[] onoffs = _ct.getSpecVanishArray();
		return onoffs.length > 0 ? !onoffs[0].isSetVal() || POIXMLUnits.parseOnOff(onoffs[0]) : false;
	}

	@Override
	public void setSpecVanish(boolean specVanish) {
		CTOnOff specVanish0 = _ct.getSpecVanishArray().length > 0 ? _ct.getSpecVanishArray(0) : _ct.addNewSpecVanish();
		specVanish0.setVal(specVanish);
	}

	@Override
	public boolean isStrike() {
		CTOnOff[] onoffs = _ct.getStrikeArray();
		return onoffs.length > 0 ? !onoffs[0].isSetVal() || POIXMLUnits.parseOnOff(onoffs[0]) : false;
	}

	@Override
	public void setStrike(boolean strike) {
		CTOnOff strike0 = _ct.getStrikeArray().length > 0 ? _ct.getStrikeArray(0) : _ct.addNewStrike();
		strike0.setVal(strike);
	}

	@Override
	public Double getSz() {
		CTHpsMeasure[] szs = _ct.getSzArray();
		if(szs.length > 0){
			Object val = szs[0].getVal();
			if(Util.isTypeSupported(log, val, BigInteger.class, "CTHpsMeasure.getVal"))
				return ((BigInteger) val).doubleValue();
		}
		// A missing size, or a value the check rejects, returns the DOCX_DEF_FS constant;
		// otherwise the raw half-point count is returned, so a val of 22 gives 22.0.
		return DataConvertUtil.DOCX_DEF_FS;
	}

	@Override
	public void setSz(Double sz) {
		CTHpsMeasure sz0 = _ct.getSzArray().length > 0 ? _ct.getSzArray(0) : _ct.addNewSz();
		// The value is stored as a whole half-point count, so 21.9 becomes 21.
		sz0.setVal(BigInteger.valueOf(sz.longValue()));
	}

	@Override
	public Double getSzCs() {
		CTHpsMeasure[] szs = _ct.getSzCsArray();
		if(szs.length > 0){
			Object val = szs[0].getVal();
			if(Util.isTypeSupported(log, val, BigInteger.class, "CTHpsMeasure.getVal"))
				return ((BigInteger) val).doubleValue();
		}
		// szCs does not fall back to sz; when its own element is missing it returns the same
		// constant even if sz is set.
		return DataConvertUtil.DOCX_DEF_FS;
	}

	@Override
	public void setSzCs(Double szCs) {
		CTHpsMeasure szCs0 = _ct.getSzCsArray().length > 0 ? _ct.getSzCsArray(0) : _ct.addNewSzCs();
		szCs0.setVal(BigInteger.valueOf(szCs.longValue()));
	}

	@Override
	public CTUnderline getU() {
		CTUnderline[] us = _ct.getUArray();
		return us.length > 0 ? us[0] : null;
	}

	@Override
	public void setU(CTUnderline u) {
		if (_ct.getUArray().length == 0)
			_ct.addNewU();
		// As with the other bean setters, the argument's content is copied into the run's element
		// and the argument itself is not kept.
		_ct.getUArray(0).set(u);
	}

	@Override
	public boolean isVanish() {
		CTOnOff[] onoffs = _ct.getVanishArray();
		return onoffs.length > 0 ? !onoffs[0].isSetVal() || POIXMLUnits.parseOnOff(onoffs[0]) : false;
	}

	@Override
	public void setVanish(boolean vanish) {
		CTOnOff vanish0 = _ct.getVanishArray().length > 0 ? _ct.getVanishArray(0) : _ct.addNewVanish();
		vanish0.setVal(vanish);
	}

	
	@Override
	public org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STVerticalAlignRun.Enum getVertAlign() {
		CTVerticalAlignRun[] vAligns = _ct.getVertAlignArray();
		if(vAligns.length > 0){
			STVerticalAlignRun.Enum val = vAligns[0].getVal();
			// An element present without a val is treated the same as no element and falls through
			// to BASELINE.
			if(val != null)
				return val;
		}
		// BASELINE is also returned when the element is absent, so absent and explicit baseline
		// cannot be told apart.
		return STVerticalAlignRun.BASELINE;
	}

	@Override
	public void setVertAlign(STVerticalAlignRun.Enum vertAlign) {
		CTVerticalAlignRun ctVAlign = _ct.getVertAlignArray().length > 0 ? _ct.getVertAlignArray(0) : _ct.addNewVertAlign();
		ctVAlign.setVal(vertAlign);
	}

	@Override
	public Integer getW() {
		CTTextScale[] ws = _ct.getWArray();
		if(ws.length > 0){
			Object val = ws[0].getVal();
			// The scale is expected as an Integer; any other type, like a missing element, returns
			// the default.
			if(Util.isTypeSupported(log, val, Integer.class, "CTTextScale.getVal"))
				return (Integer) val;
		}
		// 100 is the fallback scale, so an unscaled run and one with an explicit 100 read the
		// same.
		return 100;
	}

	@Override
	public void setW(Integer w) {
		CTTextScale w0 = _ct.getWArray().length > 0 ? _ct.getWArray(0) : _ct.addNewW();
		// The value is passed to setVal as given, with no range check in this method.
		w0.setVal(w);
	}

	@Override
	public boolean isWebHidden() {
		CTOnOff[] onoffs = _ct.getWebHiddenArray();
		// Uses the same rule as isB: an empty element is on, and no element is off.
		return onoffs.length > 0 ? !onoffs[0].isSetVal() || POIXMLUnits.parseOnOff(onoffs[0]) : false;
	}

	@Override
	public void setWebHidden(boolean webHidden) {
		CTOnOff webHidden0 = _ct.getWebHiddenArray().length > 0 ? _ct.getWebHiddenArray(0) : _ct.addNewWebHidden();
		// Like the other on/off setters, false is written as an explicit val, so the element stays
		// in the bean.
		webHidden0.setVal(webHidden);
	}
}
