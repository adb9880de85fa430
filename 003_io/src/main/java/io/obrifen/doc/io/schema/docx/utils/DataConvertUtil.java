/*
 * Static helpers that convert DOCX values to and from the api module's ParagraphStyle and
 * TableCellStyle values. They provide two inverse formulas for line height and line spacing, plus
 * lookup maps in each direction for paragraph alignment, text highlight colour and border style.
 * The maps are plain mutable HashMaps filled once when the class loads. Looking up an unlisted key
 * returns null, so callers must handle null for any value without a counterpart.
 */
package io.obrifen.doc.io.schema.docx.utils;

import io.obrifen.doc.api.impl.node.style.ParagraphStyle.Align;
import io.obrifen.doc.api.impl.node.style.TableCellStyle.Border.Style;

import java.util.HashMap;
import java.util.Map;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHighlightColor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;

public class DataConvertUtil {
    /**
     * These three constants evaluate to 24.0, 24.0 and 4.0 respectively.
     */
    public static final double DOCX_P_IND_LEFT = (1440D / 60D);
    public static final double DOCX_DEF_FS = 24D;
    public static final double DOCX_DEF_BORDER_WIDTH = 4D;

    /**
     * 行高与行距并不是字面意思上直接的映射关系，而是行距 = 行高 * 字号 * 10<br/>
     * 此处的字号取容器内最小的字号。
     *
     * @see DataConvertUtil#lineHeightToLineSpacing(double, double)
     */
    public static double lineSpacingToLineHeight(double spacing, double minFontSizeOfRuns) {
        // Example: spacing 360 with a smallest run font size of 24 gives 360 / 240 = 1.5; with a
        // zero font size, double division yields Infinity, or NaN if spacing is also 0, rather
        // than throwing.
        return spacing / (minFontSizeOfRuns * 10D);
    }

    /**
     * 行距 = 行高 * 容器内最小的字号 * 10
     *
     * @see DataConvertUtil#lineSpacingToLineHeight(double, double)
     */
    public static double lineHeightToLineSpacing(double height, double minFontSizeOfRuns) {
        // Exact inverse of lineSpacingToLineHeight for a non-zero font size: height 1.5 with font
        // size 24 gives 1.5 * 24 * 10 = 360.
        return height * minFontSizeOfRuns * 10D;
    }

    /**
     * STJc values not listed here look up as null; BOTH is the DOCX side of JUSTIFY.
     */
    public static final Map<STJc.Enum, Align> DOCX_TO_PLATE_PARAGRAPH_ALIGN = new HashMap<>() {{
        put(STJc.CENTER, Align.CENTER);
        put(STJc.BOTH, Align.JUSTIFY);
        put(STJc.LEFT, Align.LEFT);
        put(STJc.RIGHT, Align.RIGHT);
    }};

    /**
     * Inverse of the map above, so each Align listed there maps back to the same STJc.
     */
    public static final Map<Align, STJc.Enum> PLATE_TO_DOCX_PARAGRAPH_ALIGN = new HashMap<>() {{
        put(Align.LEFT, STJc.LEFT);
        put(Align.CENTER, STJc.CENTER);
        put(Align.RIGHT, STJc.RIGHT);
        put(Align.JUSTIFY, STJc.BOTH);
    }};

    /**
     * NONE maps to an explicit null, which get() cannot tell apart from an unlisted highlight; use
     * containsKey when that difference matters.
     */
    public static final Map<STHighlightColor.Enum, String> DOCX_TO_PLATE_TEXT_BG_COLOR = new HashMap<>() {{
        put(STHighlightColor.BLACK, "#000000");
        put(STHighlightColor.BLUE, "#0000FF");
        put(STHighlightColor.CYAN, "#00FFFF");
        put(STHighlightColor.GREEN, "#00FF00");
        put(STHighlightColor.MAGENTA, "#FF00FF");
        put(STHighlightColor.RED, "#FF0000");
        put(STHighlightColor.YELLOW, "#FFFF00");
        put(STHighlightColor.WHITE, "#FFFFFF");
        put(STHighlightColor.DARK_BLUE, "#000080");
        put(STHighlightColor.DARK_CYAN, "#008080");
        put(STHighlightColor.DARK_GREEN, "#006400");
        put(STHighlightColor.DARK_MAGENTA, "#800080");
        put(STHighlightColor.DARK_RED, "#800000");
        put(STHighlightColor.DARK_YELLOW, "#808000");
        put(STHighlightColor.DARK_GRAY, "#A9A9A9");
        put(STHighlightColor.LIGHT_GRAY, "#D3D3D3");
        put(STHighlightColor.NONE, null);
    }};

    /**
     * Built by inverting the highlight map, so keys are the exact uppercase hex strings above:
     * "#0000ff" finds nothing, and a null colour maps back to STHighlightColor.NONE.
     */
    public static final Map<String, STHighlightColor.Enum> PLATE_TO_DOCX_TEXT_BG_COLOR = new HashMap<>();
    static {
        // Static initialisers run in textual order, so this block must stay after both map
        // declarations; placed above the reverse map's declaration it would write into a null
        // field.
        DOCX_TO_PLATE_TEXT_BG_COLOR.forEach((k, v) -> PLATE_TO_DOCX_TEXT_BG_COLOR.put(v, k));
    }

    /**
     * NIL and NONE both read as Style.NONE; the many explicit null entries behave like absent keys
     * for get(), so borders without a matching Style come back as null.
     */
    public static final Map<STBorder.Enum, Style> DOCX_TO_PLATE_BORDER_STYLE = new HashMap<>() {{
        put(STBorder.NIL, Style.NONE);
        put(STBorder.NONE, Style.NONE);
        put(STBorder.SINGLE, Style.SOLID);
        put(STBorder.THICK, null);
        put(STBorder.DOUBLE, Style.DOUBLE);
        put(STBorder.DOTTED, Style.DOTTED);
        put(STBorder.DASHED, Style.DASHED);
        put(STBorder.DOT_DASH, null);
        put(STBorder.DOT_DOT_DASH, null);
        put(STBorder.TRIPLE, null);
        put(STBorder.THIN_THICK_SMALL_GAP, null);
        put(STBorder.THICK_THIN_SMALL_GAP, null);
        put(STBorder.THIN_THICK_THIN_SMALL_GAP, null);
        put(STBorder.THIN_THICK_MEDIUM_GAP, null);
        put(STBorder.THICK_THIN_MEDIUM_GAP, null);
        put(STBorder.THIN_THICK_THIN_MEDIUM_GAP, null);
        put(STBorder.THIN_THICK_LARGE_GAP, null);
        put(STBorder.THICK_THIN_LARGE_GAP, null);
        put(STBorder.THIN_THICK_THIN_LARGE_GAP, null);
        put(STBorder.WAVE, null);
        put(STBorder.DOUBLE_WAVE, null);
        put(STBorder.DASH_SMALL_GAP, null);
        put(STBorder.DASH_DOT_STROKED, null);
        put(STBorder.THREE_D_EMBOSS, null);
        put(STBorder.THREE_D_ENGRAVE, null);
    }};

    /**
     * Style.NONE is written as NIL, so a DOCX NONE border that is read and written back becomes
     * NIL.
     */
    public static final Map<Style, STBorder.Enum> PLATE_TO_DOCX_BORDER_STYLE = new HashMap<>() {{
        put(Style.NONE, STBorder.NIL);
        put(Style.DOTTED, STBorder.DOTTED);
        put(Style.DASHED, STBorder.DASHED);
        put(Style.SOLID, STBorder.SINGLE);
        put(Style.DOUBLE, STBorder.DOUBLE);
    }};
}
