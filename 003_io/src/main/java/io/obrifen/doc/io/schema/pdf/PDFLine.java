/*
 * Collects the runs placed on one line of text between a left and a right x, and tracks the
 * measurements needed to align it. It keeps the tallest font size and the leading that comes from
 * it. It also splits spaces into trailing spaces and spaces that have text after them, counting
 * each group and summing its width. Callers feed inline items in order through addRuns and read
 * the totals back.
 */
package io.obrifen.doc.io.schema.pdf;

import java.util.ArrayList;
import java.util.List;

public class PDFLine {

	private final List<PDFRun> _runs = new ArrayList<>();
	private final float _leftX;
	private final float _rightX;
	private final float _width;
	/**
	 * Line-height multiplier; the leading is the tallest font size times this value minus one.
	 */
	private final float _lineHeight;

	/**
	 * Largest font size of any run so far, starting at zero; it only grows.
	 */
	private float _height;
	private float _leading;
	/**
	 * Spaces that have text after them; trailing spaces are counted separately until a text item
	 * arrives.
	 */
	private int _nonSuffixSpacesCount;
	private int _suffixSpaceCount;
	private float _widthExceptSuffixSpaces;
	private float _suffixSpacesWidth;
	/** the total width of the text {@link PDFRun}s, excluding spaces */
	private float _nonSpaceWidth;

	public PDFLine(float leftX, float rightX, float lineHeight) {
		_leftX = leftX;
		_rightX = rightX;
		_lineHeight = lineHeight;
		// Fixed at construction as right minus left, e.g. 72 and 540 give 468.
		_width = _rightX - _leftX;
	}

	public List<PDFRun> getRuns() {
		return _runs;
	}

	private void addRun(PDFRun run) {
		_runs.add(run);
		updateHeightAndLeading(run.getFontSize());
	}

	/**
	 * Items must arrive left to right, because a spaces item counts as trailing until a later text
	 * item turns it into inner spacing. Items that are neither text nor spaces still add runs and
	 * can raise the height, but leave every count and width alone.
	 */
	public void addRuns(PDFInlineItem inlineItem){
		for (PDFRun run : inlineItem.getRuns()) {
			float w = run.getWidth();
			if (inlineItem instanceof PDFInlineTexts) {
				_nonSpaceWidth += w;
			}
			addRun(run);
		}
		if (inlineItem instanceof PDFInlineTexts) {
			// Text after spaces means those spaces are no longer trailing. They move into the
			// non-suffix count and width, and the trailing count and width start again from zero.
			_nonSuffixSpacesCount += _suffixSpaceCount;
			_suffixSpaceCount = 0;
			// Text width 10, then two spaces of width 4, then text width 6 gives 10, then 10 + 4 +
			// 6 = 20, with the two spaces moved to the non-suffix count.
			_widthExceptSuffixSpaces += _suffixSpacesWidth + inlineItem.getWidth();
			_suffixSpacesWidth = 0;
		} else if (inlineItem instanceof PDFInlineSpaces) {
			_suffixSpaceCount += ((PDFInlineSpaces) inlineItem).getSpaceCount();
			_suffixSpacesWidth += inlineItem.getWidth();
		}
	}

	public float getLeftX() {
		return _leftX;
	}

	public float getRightX() {
		return _rightX;
	}

	public float getWidth() {
		return _width;
	}

	public float getHeight() {
		return _height;
	}

	public float getLeading() {
		return _leading;
	}

	public int getNonSuffixSpacesCount() {
		return _nonSuffixSpacesCount;
	}

	public float getWidthExceptSuffixSpaces() {
		return _widthExceptSuffixSpaces;
	}

	public float getNonSpaceWidth() {
		return _nonSpaceWidth;
	}

	private void updateHeightAndLeading(float fontSize) {
		if (fontSize > _height) {
			_height = fontSize;
			// With line height 1.5 and a 12 pt run, leading is 12 × 0.5 = 6; a smaller later run
			// leaves both values unchanged.
			_leading = _height * (_lineHeight - 1);
		}
	}

}
