/*
 * Exposes the run properties stored on a paragraph mark (a CTParaRPr) through the IDOCXRPr getters
 * and setters. Every read and write goes straight to the wrapped XML element, so each change lands
 * in the document. The schema stores each property as a repeatable child, and every accessor here
 * uses only the first one. Getters fall back to a default or null when that child is absent, and
 * setters reuse it or append a new one. Beyond the element, the only state is the owning DOCXPPr,
 * linked both ways through setParent, and a cached DOCXBorder wrapper.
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
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTParaRPr;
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

public class DOCXParaRPr implements IDOCXRPr{
	private static final Logger log = LoggerFactory.getLogger(DOCXParaRPr.class);
	/**
	 * The wrapped element is never replaced, so all getters and setters act on the same XML node
	 * for the object's lifetime.
	 */
	private final CTParaRPr _ct;
	private DOCXPPr _parent;
	/**
	 * Wrapper around the first bdr child, or null until such a child exists; getBdr builds it
	 * lazily and setBdr rebuilds it.
	 */
	private DOCXBorder _border;
	
	public DOCXParaRPr(CTParaRPr rPr, DOCXPPr parent){		
		_ct = rPr;
		_parent = parent;
		// Wrapped eagerly when the element already carries a border; otherwise getBdr checks again
		// on each call, which also covers a border added to the element directly after
		// construction.
		_border = _ct.sizeOfBdrArray() > 0 ? new DOCXBorder(_ct.getBdrArray(0)) : null;
	}
	
	public CTParaRPr getCT(){
		return _ct;
	}
	
	public DOCXPPr getParent() {
		return _parent;
	}

	/**
	 * parent must be non-null. This re-registers the object on the new parent unless the parent
	 * already returns it from getRPr, so both sides end up pointing at each other.
	 */
	public void setParent(DOCXPPr parent) {
		_parent = parent;
		if(!this.equals(_parent.getRPr())){
			_parent.setRPr(this);			
		}
	}
	
	@Override
	public boolean isB(){
		CTOnOff[] arr = _ct.getBArray();
		// A present on/off element without a val attribute counts as on, a val is parsed by POI,
		// and an absent element counts as off. Every boolean getter in this class applies the same
		// three-way rule to its own child list.
		return arr.length > 0 && (!arr[0].isSetVal() || POIXMLUnits.parseOnOff(arr[0]));
	}

	@Override
	public void setB(boolean b) {
		CTOnOff[] arr =_ct.getBArray();
		// Writes an explicit val even when turning a property off, so false leaves an element with
		// val false in place rather than removing it; every boolean setter here does the same.
		CTOnOff onOff = arr.length > 0 ? arr[0] : _ct.addNewB();
		onOff.setVal(b);
	}
	
	@Override
	public boolean isBCs(){
		CTOnOff[] arr = _ct.getBCsArray();
		return arr.length > 0 && (!arr[0].isSetVal() || POIXMLUnits.parseOnOff(arr[0]));
	}

	@Override
	public void setBCs(boolean bCs) {
		CTOnOff[] arr =_ct.getBCsArray();
		CTOnOff onOff = arr.length > 0 ? arr[0] : _ct.addNewBCs();
		onOff.setVal(bCs);
	}	
	
	@Override
	public DOCXBorder getBdr(){
		// The element is re-read only while no wrapper is cached; once one is built, the same
		// wrapper is returned on every later call.
		if(_border == null){
			CTBorder[] arr = _ct.getBdrArray();
			if(arr.length > 0){
				_border = new DOCXBorder(arr[0]);
			}
		}
		return _border;
	}
		
	@Override
	public void setBdr(DOCXBorder bdr) {
		CTBorder[] arr =_ct.getBdrArray();
		CTBorder ctBorder = arr.length > 0 ? arr[0] : _ct.addNewBdr();
		// The given border's content is copied into the stored element, which the cache wraps.
		ctBorder.set(bdr.getCT());
		// bdr must be non-null. The cache is rebuilt so later getBdr calls see the stored element
		// rather than the caller's border object.
		_border = new DOCXBorder(ctBorder);
	}
	
	@Override
	public boolean isCaps(){
		CTOnOff[] arr = _ct.getCapsArray();
		return arr.length > 0 && (!arr[0].isSetVal() || POIXMLUnits.parseOnOff(arr[0]));
	}

	@Override
	public void setCaps(boolean caps) {
		CTOnOff[] arr =_ct.getCapsArray();
		CTOnOff onOff = arr.length > 0 ? arr[0] : _ct.addNewCaps();
		onOff.setVal(caps);
	}
	
	@Override
	public CTColor getColor() {
		CTColor[] arr = _ct.getColorArray();
		// Returns the live element, so edits made to the returned object change the document
		// directly; null when no color child exists.
		return arr.length > 0 ? arr[0] : null;
	}

	@Override
	public void setColor(CTColor color) {
		CTColor[] arr =_ct.getColorArray();
		CTColor ctColor = arr.length > 0 ? arr[0] : _ct.addNewColor();
		// XmlObject.set copies the given color's content into the stored element, so later edits
		// to the argument do not reach the document.
		ctColor.set(color);
	}
		
	@Override
	public boolean isCs(){
		CTOnOff[] arr = _ct.getCsArray();
		return arr.length > 0 && (!arr[0].isSetVal() || POIXMLUnits.parseOnOff(arr[0]));
	}

	@Override
	public void setCs(boolean cs) {
		CTOnOff[] arr =_ct.getCsArray();
		CTOnOff onOff = arr.length > 0 ? arr[0] : _ct.addNewCs();
		onOff.setVal(cs);
	}

	@Override
	public boolean isDstrike(){
		CTOnOff[] arr = _ct.getDstrikeArray();
		return arr.length > 0 && (!arr[0].isSetVal() || POIXMLUnits.parseOnOff(arr[0]));
	}

	@Override
	public void setDstrike(boolean dstrike) {
		CTOnOff[] arr =_ct.getDstrikeArray();
		CTOnOff onOff = arr.length > 0 ? arr[0] : _ct.addNewDstrike();
		onOff.setVal(dstrike);
	}

	@Override
	public STEm.Enum getEm() {
		CTEm[] arr = _ct.getEmArray();
		// Null when no emphasis-mark child exists; unlike highlight or vertical alignment, no
		// default is substituted.
		return arr.length > 0 ? arr[0].getVal() : null;
	}

	@Override
	public void setEm(STEm.Enum em) {
		CTEm[] arr =_ct.getEmArray();
		CTEm ctEm = arr.length > 0 ? arr[0] : _ct.addNewEm();
		ctEm.setVal(em);
	}		
	
	@Override
	public boolean isEmboss(){
		CTOnOff[] arr = _ct.getEmbossArray();
		return arr.length > 0 && (!arr[0].isSetVal() || POIXMLUnits.parseOnOff(arr[0]));
	}

	@Override
	public void setEmboss(boolean emboss) {
		CTOnOff[] arr =_ct.getEmbossArray();
		CTOnOff onOff = arr.length > 0 ? arr[0] : _ct.addNewEmboss();
		onOff.setVal(emboss);
	}

	@Override
	public CTFitText getFitText() {
		CTFitText[] arr = _ct.getFitTextArray();
		return arr.length > 0 ? arr[0] : null;
	}

	@Override
	public void setFitText(CTFitText fitText) {
		// An empty child is appended first so the indexed lookup below always finds one at
		// position 0; the given content is then copied into it.
		if(_ct.getFitTextArray().length == 0){
			_ct.addNewFitText();
		}
		_ct.getFitTextArray(0).set(fitText);
	}	
	
	@Override
	public STHighlightColor.Enum getHighlight() {
		CTHighlight[] arr = _ct.getHighlightArray();
		// Absence is reported as NONE rather than null, so callers get a usable value whether or
		// not the element was written.
		return arr.length > 0 ? arr[0].getVal() : STHighlightColor.NONE;
	}

	@Override
	public void setHighlight(STHighlightColor.Enum highlight) {
		CTHighlight[] arr =_ct.getHighlightArray();
		CTHighlight ctHighlight = arr.length > 0 ? arr[0] : _ct.addNewHighlight();
		ctHighlight.setVal(highlight);
	}	
	
	@Override
	public boolean isI(){
		CTOnOff[] arr = _ct.getIArray();
		return arr.length > 0 && (!arr[0].isSetVal() || POIXMLUnits.parseOnOff(arr[0]));
	}

	@Override
	public void setI(boolean i) {
		CTOnOff[] arr =_ct.getIArray();
		CTOnOff onOff = arr.length > 0 ? arr[0] : _ct.addNewI();
		onOff.setVal(i);
	}
	
	@Override
	public boolean isICs(){
		CTOnOff[] arr = _ct.getICsArray();
		return arr.length > 0 && (!arr[0].isSetVal() || POIXMLUnits.parseOnOff(arr[0]));
	}

	@Override
	public void setICs(boolean iCs) {
		CTOnOff[] arr =_ct.getICsArray();
		CTOnOff onOff = arr.length > 0 ? arr[0] : _ct.addNewICs();
		onOff.setVal(iCs);
	}	
	
	@Override
	public boolean isImprint(){
		CTOnOff[] arr = _ct.getImprintArray();
		return arr.length > 0 && (!arr[0].isSetVal() || POIXMLUnits.parseOnOff(arr[0]));
	}

	@Override
	public void setImprint(boolean imprint) {
		CTOnOff[] arr =_ct.getImprintArray();
		CTOnOff onOff = arr.length > 0 ? arr[0] : _ct.addNewImprint();
		onOff.setVal(imprint);
	}	
	
	@Override
	public Double getKern(){
		CTHpsMeasure[] arr = _ct.getKernArray();
		if(arr.length > 0) {
			Object val = arr[0].getVal();
			// getVal is typed as Object here, so the value is used only when Util.isTypeSupported
			// accepts it as a BigInteger; otherwise control falls through to the default below.
			if(Util.isTypeSupported(log, val, BigInteger.class, "CTHpsMeasure.getVal" )){
				return ((BigInteger)val).doubleValue();
			}
		}
		// The same default of 2 is returned when no kern child exists and when its value has an
		// unsupported type, so callers cannot tell the two cases apart.
		return 2d;
	}

	@Override
	public void setKern(Double kern) {
		CTHpsMeasure[] arr =_ct.getKernArray();
		CTHpsMeasure tar = arr.length > 0 ? arr[0] : _ct.addNewKern();
		// kern must be non-null. The fraction is dropped by longValue before storing, so 3.9 is
		// written as 3.
		tar.setVal(BigInteger.valueOf(kern.longValue()));		
	}	
	
	@Override
	public CTLanguage getLang() {
		CTLanguage[] arr = _ct.getLangArray();
		return arr.length > 0 ? arr[0] : null;
	}

	@Override
	public void setLang(CTLanguage lang) {
		if(_ct.getLangArray().length == 0){
			_ct.addNewLang();
		}
		// The given language content is copied in, replacing every attribute on the first lang
		// child.
		_ct.getLangArray(0).set(lang);
	}	
	
	@Override
	public boolean isNoProof(){
		CTOnOff[] arr = _ct.getNoProofArray();
		return arr.length > 0 && (!arr[0].isSetVal() || POIXMLUnits.parseOnOff(arr[0]));
	}

	@Override
	public void setNoProof(boolean noProof) {
		CTOnOff[] arr =_ct.getNoProofArray();
		CTOnOff onOff = arr.length > 0 ? arr[0] : _ct.addNewNoProof();
		onOff.setVal(noProof);
	}
	
	@Override
	public boolean isOMath(){
		CTOnOff[] arr = _ct.getOMathArray();
		return arr.length > 0 && (!arr[0].isSetVal() || POIXMLUnits.parseOnOff(arr[0]));
	}

	@Override
	public void setOMath(boolean oMath) {
		CTOnOff[] arr =_ct.getOMathArray();
		CTOnOff onOff = arr.length > 0 ? arr[0] : _ct.addNewOMath();
		onOff.setVal(oMath);
	}	
	
	@Override
	public boolean isOutline(){
		CTOnOff[] arr = _ct.getOutlineArray();
		return arr.length > 0 && (!arr[0].isSetVal() || POIXMLUnits.parseOnOff(arr[0]));
	}

	@Override
	public void setOutline(boolean outline) {
		CTOnOff[] arr =_ct.getOutlineArray();
		CTOnOff onOff = arr.length > 0 ? arr[0] : _ct.addNewOutline();
		onOff.setVal(outline);
	}	
	
	public Double getPosition(){
		CTSignedHpsMeasure[] arr = _ct.getPositionArray();
		if(arr.length > 0) {
			Object val = arr[0].getVal();
			if(Util.isTypeSupported(log, val, BigInteger.class, "CTSignedHpsMeasure.getVal" )){
				return ((BigInteger)val).doubleValue();
			}
		}
		// Unlike kern or size, a missing or unusable position yields null, so callers must handle
		// that case.
		return null;
	}

	@Override
	public void setPosition(Double position) {
		CTSignedHpsMeasure[] arr =_ct.getPositionArray();
		CTSignedHpsMeasure tar = arr.length > 0 ? arr[0] : _ct.addNewPosition();
		// Truncates toward zero, so a position of -2.7 is stored as -2.
		tar.setVal(BigInteger.valueOf(position.longValue()));		
	}	
	
	@Override
	public CTFonts getRFonts() {
		CTFonts[] arr = _ct.getRFontsArray();
		// Returns the live fonts element, or null when none is set.
		return arr.length > 0 ? arr[0] : null;
	}

	@Override
	public void setRFonts(CTFonts rFonts) {
		if(_ct.getRFontsArray().length == 0){
			_ct.addNewRFonts();
		}
		_ct.getRFontsArray(0).set(rFonts);
	}	
	
	@Override
	public String getRStyle() {
		CTString[] arr = _ct.getRStyleArray();
		// Returns the style identifier exactly as stored, or null when the element is absent.
		return arr.length > 0 ? arr[0].getVal() : null;
	}

	@Override
	public void setRStyle(String rStyle) {
		CTString[] arr =_ct.getRStyleArray();
		CTString tar = arr.length > 0 ? arr[0] : _ct.addNewRStyle();
		// Only the first rStyle child is updated; the identifier is written as given.
		tar.setVal(rStyle);
	}		
	
	@Override
	public boolean isRtl(){
		CTOnOff[] arr = _ct.getRtlArray();
		return arr.length > 0 && (!arr[0].isSetVal() || POIXMLUnits.parseOnOff(arr[0]));
	}

	@Override
	public void setRtl(boolean rtl) {
		CTOnOff[] arr =_ct.getRtlArray();
		CTOnOff onOff = arr.length > 0 ? arr[0] : _ct.addNewRtl();
		onOff.setVal(rtl);
	}	
	
	@Override
	public boolean isShadow(){
		CTOnOff[] arr = _ct.getShadowArray();
		return arr.length > 0 && (!arr[0].isSetVal() || POIXMLUnits.parseOnOff(arr[0]));
	}

	@Override
	public void setShadow(boolean shadow) {
		CTOnOff[] arr =_ct.getShadowArray();
		CTOnOff onOff = arr.length > 0 ? arr[0] : _ct.addNewShadow();
		onOff.setVal(shadow);
	}	
	
	@Override
	public CTShd getShd() {
		CTShd[] arr = _ct.getShdArray();
		return arr.length > 0 ? arr[0] : null;
	}

	@Override
	public void setShd(CTShd shd) {
		if(_ct.getShdArray().length == 0){
			_ct.addNewShd();
		}
		_ct.getShdArray(0).set(shd);
	}	
	
	@Override
	public boolean isSmallCaps(){
		CTOnOff[] arr = _ct.getSmallCapsArray();
		return arr.length > 0 && (!arr[0].isSetVal() || POIXMLUnits.parseOnOff(arr[0]));
	}

	@Override
	public void setSmallCaps(boolean smallCaps) {
		CTOnOff[] arr =_ct.getSmallCapsArray();
		CTOnOff onOff = arr.length > 0 ? arr[0] : _ct.addNewSmallCaps();
		onOff.setVal(smallCaps);
	}	
	
	@Override
	public boolean isSnapToGrid(){
		CTOnOff[] arr = _ct.getSnapToGridArray();
		return arr.length > 0 && (!arr[0].isSetVal() || POIXMLUnits.parseOnOff(arr[0]));
	}

	@Override
	public void setSnapToGrid(boolean snapToGrid) {
		CTOnOff[] arr =_ct.getSnapToGridArray();
		CTOnOff onOff = arr.length > 0 ? arr[0] : _ct.addNewSnapToGrid();
		onOff.setVal(snapToGrid);
	}
	
	/**
	 * @return unit in twips
	 */
	@Override
	public Double getSpacing() {
		CTSignedTwipsMeasure[] arr = _ct.getSpacingArray();
		if(arr.length > 0) {
			Object val = arr[0].getVal();
			if(Util.isTypeSupported(log, val, BigInteger.class, "CTSignedTwipsMeasure.getVal" )){
				return ((BigInteger)val).doubleValue();
			}
		}
		// A missing or unusable spacing yields null rather than 0.
		return null;
	}

	/**
	 * @param spacing unit in twips
	 */
	@Override
	public void setSpacing(Double spacing) {
		CTSignedTwipsMeasure[] arr =_ct.getSpacingArray();
		CTSignedTwipsMeasure tar = arr.length > 0 ? arr[0] : _ct.addNewSpacing();
		// spacing must be non-null. It is stored in whole twips, so -10.5 becomes -10 because
		// longValue truncates toward zero.
		tar.setVal(BigInteger.valueOf(spacing.longValue()));		
	}	
	
	@Override
	public boolean isSpecVanish(){
		CTOnOff[] arr = _ct.getSpecVanishArray();
		return arr.length > 0 && (!arr[0].isSetVal() || POIXMLUnits.parseOnOff(arr[0]));
	}

	@Override
	public void setSpecVanish(boolean specVanish) {
		CTOnOff[] arr =_ct.getSpecVanishArray();
		CTOnOff onOff = arr.length > 0 ? arr[0] : _ct.addNewSpecVanish();
		onOff.setVal(specVanish);
	}	
	
	@Override
	public boolean isStrike(){
		CTOnOff[] arr = _ct.getStrikeArray();
		return arr.length > 0 && (!arr[0].isSetVal() || POIXMLUnits.parseOnOff(arr[0]));
	}

	@Override
	public void setStrike(boolean strike) {
		CTOnOff[] arr =_ct.getStrikeArray();
		CTOnOff onOff = arr.length > 0 ? arr[0] : _ct.addNewStrike();
		onOff.setVal(strike);
	}
	
	/**	 
	 * @return unsignedHpoints 1/2 point 
	 */
	@Override
	public Double getSz(){
		CTHpsMeasure[] arr = _ct.getSzArray();
		if(arr.length > 0) {
			Object val = arr[0].getVal();
			if(Util.isTypeSupported(log, val, BigInteger.class, "CTHpsMeasure.getVal" )){
				// For example, a stored 24 is returned as 24.0 half-points, which is 12 points.
				return ((BigInteger)val).doubleValue();
			}
		}
		// A missing or unusable size falls back to the shared default from DataConvertUtil instead
		// of null, so layout code always receives a number.
		return DataConvertUtil.DOCX_DEF_FS;
	}

	/**
	 * @param sz unsignedHpoints 1/2 point 
	 */
	@Override
	public void setSz(Double sz) {
		CTHpsMeasure[] arr =_ct.getSzArray();
		CTHpsMeasure ctSz = arr.length > 0 ? arr[0] : _ct.addNewSz();
		// sz must be non-null. It is stored as whole half-points, so 21.5 becomes 21 and the
		// half-point fraction is lost.
		ctSz.setVal(BigInteger.valueOf(sz.longValue()));
	}	
	
	/**	 
	 * @return unsignedHpoints 1/2 point 
	 */	
	@Override
	public Double getSzCs(){
		CTHpsMeasure[] arr = _ct.getSzCsArray();
		if(arr.length > 0) {
			Object val = arr[0].getVal();
			if(Util.isTypeSupported(log, val, BigInteger.class, "CTHpsMeasure.getVal" )){
				return ((BigInteger)val).doubleValue();
			}
		}
		// The complex-script size uses the same fallback as sz, so both report the shared default
		// when nothing is written.
		return DataConvertUtil.DOCX_DEF_FS;
	}
	
	/**
	 * @param szCs unsignedHpoints 1/2 point 
	 */
	@Override
	public void setSzCs(Double szCs) {
		CTHpsMeasure[] arr =_ct.getSzCsArray();
		CTHpsMeasure tar = arr.length > 0 ? arr[0] : _ct.addNewSzCs();
		tar.setVal(BigInteger.valueOf(szCs.longValue()));		
	}	

	@Override
	public CTUnderline getU() {
		CTUnderline[] arr = _ct.getUArray();
		// Returns the live underline element, or null when no underline child exists.
		return arr.length > 0 ? arr[0] : null;
	}

	@Override
	public void setU(CTUnderline u) {
		if(_ct.getUArray().length == 0){
			_ct.addNewU();
		}
		_ct.getUArray(0).set(u);
	}	
	
	@Override
	public boolean isVanish(){
		CTOnOff[] arr = _ct.getVanishArray();
		return arr.length > 0 && (!arr[0].isSetVal() || POIXMLUnits.parseOnOff(arr[0]));
	}

	@Override
	public void setVanish(boolean vanish) {
		CTOnOff[] arr =_ct.getVanishArray();
		CTOnOff onOff = arr.length > 0 ? arr[0] : _ct.addNewVanish();
		onOff.setVal(vanish);
	}	
	
	@Override
	public STVerticalAlignRun.Enum getVertAlign() {
		CTVerticalAlignRun[] arr = _ct.getVertAlignArray();
		if(arr.length > 0){
			STVerticalAlignRun.Enum val = arr[0].getVal();
			// A child present without a val also falls back to BASELINE, so this getter never
			// returns null.
			if(val != null){
				return val;
			}
		}
		return STVerticalAlignRun.BASELINE;
	}

	@Override
	public void setVertAlign(STVerticalAlignRun.Enum vertAlign) {
		CTVerticalAlignRun[] arr =_ct.getVertAlignArray();
		CTVerticalAlignRun ctVAlign = arr.length > 0 ? arr[0] : _ct.addNewVertAlign();
		// The enum is written as given onto the first vertAlign child.
		ctVAlign.setVal(vertAlign);		
	}	

	@Override
	public Integer getW() {
		CTTextScale[] arr = _ct.getWArray();
		if(arr.length > 0) {
			Object val = arr[0].getVal();
			// Only an Integer value is returned. A value of another type yields 100, just like a
			// missing element.
			if(Util.isTypeSupported(log, val, Integer.class, "CTTextScale.getVal" )){
				return (Integer) val;
			}
		}
		return 100;
	}

	@Override
	public void setW(Integer w) {
		CTTextScale[] arr =_ct.getWArray();
		CTTextScale tar = arr.length > 0 ? arr[0] : _ct.addNewW();
		// The value is passed to the element unchanged; no range check is made here.
		tar.setVal(w);
	}	
	
	@Override
	public boolean isWebHidden(){
		CTOnOff[] arr = _ct.getWebHiddenArray();
		return arr.length > 0 && (!arr[0].isSetVal() || POIXMLUnits.parseOnOff(arr[0]));
	}

	@Override
	public void setWebHidden(boolean webHidden) {
		CTOnOff[] arr =_ct.getWebHiddenArray();
		CTOnOff onOff = arr.length > 0 ? arr[0] : _ct.addNewWebHidden();
		// Writes val explicitly, so hiding can be switched off without removing the element.
		onOff.setVal(webHidden);
	}	
}
