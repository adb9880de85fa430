package io.obrifen.doc.io.schema.utils;

/**
 * A utility class that defines the conversion between different units.
 */
public class UnitUtil {
    /**
     * Dots per inch.
     */
    private static final double DPI = 96.0;
    /**
     * 72 points per inch at 96 DPI makes one px equal 0.75 pt, so 96 px = 1 in = 72 pt.
     */
    private static final double INCH_TO_PT = 72.0;
    /**
     * Centimetres per inch, so 1 in = 2.54 cm and 72 pt = 2.54 cm.
     */
    private static final double INCH_TO_CM = 2.54;

    /** Converts from px to in */
    public static double pxToInch(double px) {
        // No method here rounds, so callers that need whole units must round the result
        // themselves.
        return px / DPI;
    }

    /** Converts from in to px */
    public static double inchToPx(double in) {
        return in * DPI;
    }

    /** Converts from in to pt */
    public static double inchToPt(double in) {
        return in * INCH_TO_PT;
    }

    /** Converts from pt to in */
    public static double ptToInch(double pt) {
        return pt / INCH_TO_PT;
    }

    /** Converts from cm to in */
    public static double cmToInch(double cm) {
        return cm / INCH_TO_CM;
    }

    /** Converts from in to cm */
    public static double inchToCm(double in) {
        return in * INCH_TO_CM;
    }

    /** Converts from px to pt */
    public static double pxToPt(double px) {
        // This goes through inches, so 12 px = 0.125 in = 9 pt.
        return inchToPt(pxToInch(px));
    }

    /** Converts from pt to px */
    public static double ptToPx(double pt) {
        return inchToPx(ptToInch(pt));
    }

    /** Converts from px to twip */
    public static double pxToTwip(double px) {
        // One px is 0.75 pt, which is 15 twips, so 12 px = 180 twips.
        return ptToTwip(pxToPt(px));
    }

    /** Converts from twip to px */
    public static double twipToPx(double twip) {
        return ptToPx(twipToPt(twip));
    }

    /** Converts from px to half-pt */
    public static double pxToHalfPt(double px) {
        // Half-points are counted via twips, so 12 px = 180 twips = 18 half-pt.
        return twipToHalfPt(pxToTwip(px));
    }

    /** Converts from half-pt to px */
    public static double halfPtToPx(double halfPt) {
        return twipToPx(halfPtToTwip(halfPt));
    }

    /** Converts from px to eighth-pt */
    public static double pxToEighthPt(double px) {
        // Eighth-points are counted via twips, so 1 px = 15 twips = 6 eighth-pt.
        return twipToEighthPt(pxToTwip(px));
    }

    /** Converts from eighth-pt to px */
    public static double eighthPtToPx(double eighthPt) {
        return twipToPx(eighthPtToTwip(eighthPt));
    }

    /** Converts from pt to twip */
    public static double ptToTwip(double pt) {
        // There are 20 twips per point, so 9 pt = 180 twips.
        return pt * 20;
    }

    /** Converts from twip to pt */
    public static double twipToPt(double twip) {
        return twip / 20;
    }

    /** Converts from half-pt to twip */
    public static double halfPtToTwip(double halfPt) {
        // Dividing by 2.0 keeps the fraction, so 3 half-pt = 1.5 pt = 30 twips.
        return ptToTwip(halfPt / 2.0);
    }

    /** Converts from twip to half-pt */
    public static double twipToHalfPt(double twip) {
        return twipToPt(twip) * 2;
    }

    /** Converts from eighth-pt to twip */
    public static double eighthPtToTwip(double eighthPt) {
        return ptToTwip(eighthPt / 8.0);
    }

    /** Converts from twip to eighth-pt */
    public static double twipToEighthPt(double twip) {
        return twipToPt(twip) * 8;
    }

    /** Converts from pt to cm */
    public static double ptToCm(double pt) {
        return ptToInch(pt) * INCH_TO_CM;
    }

    /** Converts from cm to pt */
    public static double cmToPt(double cm) {
        return inchToPt(cmToInch(cm));
    }

    /** Converts from twip to cm */
    public static double twipToCm(double twip) {
        return ptToCm(twipToPt(twip));
    }

    /** Converts from cm to twip */
    public static double cmToTwip(double cm) {
        return ptToTwip(cmToPt(cm));
    }
}
