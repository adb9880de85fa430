/*
 * Holds only public static float constants, named as ratios, offsets and spacings, for other code
 * to read; nothing in the class computes with them.
 */
package io.obrifen.doc.io.schema.pdf.utils;

public class DataConvertUtil {

	public static final float NOTDEF_FS_RATIO = 0.5f;
	public static final float TEXT_AFTER_SPACING = 0.2f;
	public static final float TEXT_BG_COLOR_OFFSET = 0.23f;
	public static final float SUP_AND_SUB_FS_RATIO = 2f / 3f;
	public static final float SUP_OFFSET_FS_RATIO = 3f;
	public static final float SUB_OFFSET_FS_RATIO = -10f;
	public static final float ST_OFFSET_FS_RATIO = 4f;
	public static final float ST_WIDTH_FS_RATIO = 12f;
	public static final float U_WIDTH_FS_RATIO = 12f;
	public static final float U_AFTER_SPACING = 0.1f;

}
