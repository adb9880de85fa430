/*
 * Builds one laid-out line of a PDF paragraph from grouped runs and keeps running measures for
 * positioning and justification. Callers pass InlineTexts, InlineSpaces or InlineComponent items
 * to addInlines in reading order. Their pieces are appended, and the line's tallest height and
 * largest font size grow as they arrive. A space run stays pending as trailing until a later text
 * or component arrives, so the interior-space count and the width without trailing spaces match
 * the content added so far.
 */
package io.obrifen.doc.io.schema.pdf;

import io.obrifen.doc.api.impl.node.style.ParagraphStyle;
import io.obrifen.doc.io.schema.pdf.utils.DataConvertUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A line of text in the PDF document.
 */
public class Line {
    private final List<PDFInline> _inlines = new ArrayList<>();
    private final float _leftX;
    private final float _rightX;
    private final float _width;
    private final float _lineHeight;
    private final ParagraphStyle.Type _paragraphType;
    /**
     * Largest inline height seen: font size for text, component height for components, zero for
     * anything else.
     */
    private float _realHeight;
    /**
     * Largest font size among text inlines only; components never raise it. Both the
     * paragraph-type margin and the line-height padding scale from this value.
     */
    private float _maxTextHeight;
    private int _nonSuffixSpacesCount;
    private int _suffixSpaceCount;
    private float _widthExceptSuffixSpaces;
    private float _suffixSpacesWidth;
    private float _nonSpaceWidth;

    public Line(float leftX, float rightX, PDFParagraph pdfParagraph) {
        // The paragraph indent moves only the left edge, so the usable width shrinks by the
        // indent; e.g. bounds 50 to 550 with indent 20 give leftX 70 and width 480.
        this._leftX = leftX + pdfParagraph.getIndent();
        this._rightX = rightX;
        this._lineHeight = pdfParagraph.getLineHeight();
        this._width = _rightX - _leftX;
        this._paragraphType = pdfParagraph.getType();
    }

    public List<PDFInline> getInlines() {
        return _inlines;
    }

    private void addInline(PDFInline inline) {
        _inlines.add(inline);
        float height;
        // Text counts toward both heights, while a component counts only toward the real height,
        // so a tall component does not enlarge the paddings derived from text size.
        if (inline instanceof PDFText) {
            height = ((PDFText) inline).getFontSize();
            updateLeading(height);
        } else if (inline instanceof PDFComponent) {
            height = ((PDFComponent) inline).getHeight();
        } else {
            height = 0;
        }
        updateRealHeight(height);
    }

    public void addInlines(InlineItem inlineItem) {
        for (PDFInline inline : inlineItem.getInlines()) {
            float inlineWidth = inline.getWidth();
            if (inlineItem instanceof InlineTexts
                    || inlineItem instanceof InlineComponent) {
                _nonSpaceWidth += inlineWidth;
            }
            addInline(inline);
        }
        if (inlineItem instanceof InlineTexts
                || inlineItem instanceof InlineComponent) {
            // Text or a component after a run of spaces makes those spaces interior. Spaces still
            // at the end stay in _suffixSpaceCount and are excluded from getNonSuffixSpacesCount.
            // For example, "a␣␣b␣" gives 2 interior spaces and 1 suffix space. Their widths move
            // the same way.
            _nonSuffixSpacesCount += _suffixSpaceCount;
            _suffixSpaceCount = 0;
            _widthExceptSuffixSpaces += _suffixSpacesWidth + inlineItem.getWidth();
            _suffixSpacesWidth = 0;
        } else if (inlineItem instanceof InlineSpaces) {
            _suffixSpaceCount += ((InlineSpaces) inlineItem).getSpaceCount();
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

    public float getRealHeight() {
        return _realHeight;
    }

    /**
     * A space for differentiating different paragraph type
     */
    public float getParagraphTypeExtraMargin() {
        // Scales the largest font size, not any component height, by a ratio looked up for this
        // line's paragraph type.
        return _maxTextHeight * DataConvertUtil.P_TYPE_MARGIN_RATIO.get(_paragraphType);
    }

    /**
     * When line height is modified, the initial height will be lower than the final height.
     * Therefore, extra space needs to be given for adjusting multi-line's start Y offset.
     */
    public float getLineHeightExtraPadding() {
        // Splits the extra height from the line-height multiplier evenly above and below; e.g.
        // font size 12 with line height 1.5 gives 12 × 0.5 / 2 = 3. A multiplier of 1 gives zero.
        return _maxTextHeight * (_lineHeight - 1) / 2;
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

    private void updateRealHeight(float heightToCompare) {
        if (heightToCompare > _realHeight) {
            _realHeight = heightToCompare;
        }
    }

    //use pdf font size as leading
    private void updateLeading(float fontSize) {
        if (fontSize > _maxTextHeight) {
            _maxTextHeight = fontSize;
        }
    }


    /**
     * Groups consecutive inlines of one kind and updates their summed width on every add and
     * remove, so getWidth needs no recomputation.
     */
    public static class InlineItem {
        protected final List<PDFInline> _inlines = new ArrayList<>();
        private float _width;

        protected InlineItem() {
        }

        protected InlineItem(PDFInline inline) {
            addInline(inline);
        }

        protected InlineItem(List<PDFInline> inlines) {
            addInlines(inlines);
        }

        public List<PDFInline> getInlines() {
            return _inlines;
        }

        public void addInline(PDFInline inline) {
            _inlines.add(inline);
            _width += inline.getWidth();
        }

        public void addInlines(List<PDFInline> inlines) {
            for (PDFInline inline : inlines) {
                addInline(inline);
            }
        }

        public void removeInline(int i) {
            // The width is read and subtracted before removal because the element must still be in
            // the list; an out-of-range index throws from get before the width changes.
            _width -= _inlines.get(i).getWidth();
            _inlines.remove(i);
        }

        public float getWidth() {
            return _width;
        }
    }

    /**
     * Counts one space per added inline. The single-inline constructor reaches the overriding
     * addInline through super, and since _spaceCount has no initializer that count of 1 is kept.
     */
    public static class InlineSpaces extends InlineItem {
        private int _spaceCount;

        public InlineSpaces() {
        }

        public InlineSpaces(PDFInline inline) {
            super(inline);
        }

        @Override
        public void addInline(PDFInline inline) {
            super.addInline(inline);
            _spaceCount++;
        }

        public int getSpaceCount() {
            return _spaceCount;
        }
    }

    public static class InlineTexts extends InlineItem {
        public InlineTexts() {
        }

        public InlineTexts(PDFInline inline) {
            super(inline);
        }
    }

    /**
     * Holds at most one inline, which must be a PDFComponent; both add paths enforce this by
     * throwing a RuntimeException.
     */
    public static class InlineComponent extends InlineItem {
        public InlineComponent() {
        }

        public InlineComponent(PDFComponent pdfComponent) {
            super(pdfComponent);
        }

        @Override
        public void addInline(PDFInline inline) {
            if (!(inline instanceof PDFComponent)) {
                throw new RuntimeException("InlineComponent only allows PDFComponent to be add inline.");
            }
            if (!_inlines.isEmpty()) {
                throw new RuntimeException("A InlineComponent can only put 1 PDFComponent.");
            }
            super.addInline(inline);
        }

        @Override
        public void addInlines(List<PDFInline> inlines) {
            // An empty list is a no-op. The combined size is checked before adding, so a rejected
            // call leaves the item unchanged; the single element then goes through addInline's
            // type check.
            if (inlines.isEmpty()) {
                return;
            }
            if (_inlines.size() + inlines.size() > 1) {
                throw new RuntimeException("A InlineComponent can only put 1 PDFComponent, the added size will be " + (_inlines.size() + inlines.size()) + ", which exceeded the size limit.");
            }
            addInline(inlines.get(0));
        }
    }

}
