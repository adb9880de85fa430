package io.obrifen.doc.io.schema.pdf.render;

import io.obrifen.doc.io.schema.pdf.PDFComponent;
import io.obrifen.doc.io.schema.pdf.utils.DrawingUtil;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * The default renderer used to render a component.
 * This is the default renderer used to represent a not-supported component.
 */
public class DefaultComponentRenderer extends ComponentRenderer {

    private static final String _msg = "Component Placeholder";
    private static final PDFont _font = new PDType1Font(Standard14Fonts.FontName.TIMES_ROMAN);
    private static final float _maxFontSize = 12.0f;
    private static final float _msgMaxWidthRatio = 0.8f;

    /**
     * Initializes a default component renderer.
     * @param pdfComponent the object which holds the component data
     * @param paragraphRenderer the object holding the sub-renderers
     * @param startX the start position in X axis
     */
    public DefaultComponentRenderer(PDFComponent pdfComponent, ParagraphRenderer paragraphRenderer,
                                    float startX) {
        super(pdfComponent, paragraphRenderer, startX);
    }

    /**
     * Renders the component to the paragraph.
     */
    @Override
    public void render() {
        PDFComponent pdfComp = getPDFComponent();
        final float padding = 2.0f;
        float compWidth = pdfComp.getWidth();
        float compHeight = pdfComp.getHeight();
        float innerWidth = compWidth - padding * 2;
        float innerHeight = compHeight - padding * 2;
        float innerX = getLeftX() + padding;
        float innerY = getY() + padding;
        // A black rectangle with a white one inset by 2 units leaves a 2-unit border. For example,
        // 100x40 gives a 96x36 interior.
        DrawingUtil.drawRect(getCS(), getLeftX(), getY(), compWidth, compHeight, Color.BLACK);
        DrawingUtil.drawRect(getCS(), getLeftX() + padding, getY() + padding, innerWidth, innerHeight, Color.WHITE);
        try {
            List<String> msgArr = new ArrayList<>();
            float fontSize;
            // A component at least twice as wide as it is tall gets one line. Otherwise each word
            // gets its own line: 100x40 gives one line and 60x40 gives three. In the multi-line
            // case the longest word sets the font size.
            if (compWidth >= compHeight * 2) {
                // If the width of the component is enough to be a line, keep the message in one line.
                msgArr.add(_msg);
                fontSize = getAdjustedFontSize(innerWidth, _msg);
            } else {
                // This list is fixed-size, so it must not be added to.
                msgArr = Arrays.asList(_msg.split(" ")); // Splits the message into words for multi-line drawing.
                // Finds the longest word in the message for font-size adjustment.
                String maxMsg = "";
                float maxMsgWidth = 0;
                for (String msg : msgArr) {
                    float curMsgWidth = _font.getStringWidth(msg);
                    if (curMsgWidth > maxMsgWidth) {
                        maxMsg = msg;
                        maxMsgWidth = curMsgWidth;
                    }
                }
                fontSize = getAdjustedFontSize(innerWidth, maxMsg);
            }
            // This centres the block of lines vertically in the interior. The ratio then drops the
            // first baseline by 0.8 of the font size below the block's top.
            float innerMsgHeight = msgArr.size() * fontSize;
            float innerMsgStartY = innerY + innerHeight -
                    ((innerHeight - innerMsgHeight) / 2f) - fontSize * _msgMaxWidthRatio;
            PDPageContentStream cs = getCS();
            for (String msg : msgArr) {
                float msgWidth = getStringWidth(msg, fontSize);
                float innerMsgStartX = innerX + (innerWidth - msgWidth) / 2f;
                cs.beginText();
                cs.setNonStrokingColor(Color.BLACK);
                cs.setFont(_font, fontSize);
                cs.newLineAtOffset(innerMsgStartX, innerMsgStartY);
                cs.showText(msg);
                cs.endText();
                // Each following line sits one font size lower.
                innerMsgStartY -= fontSize;
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to draw text", e);
        }
    }

    /**
     * Calculates the font size that could fit available width.
     * @param availableWidth the width which could used to fit text
     * @param msg message for fitting
     * @return the adjusted font size
     * @throws IOException if the font fails to measure the message
     */
    private float getAdjustedFontSize(float availableWidth, String msg) throws IOException {
        // Font widths come in 1/1000 em units, so width / units * 1000 is the size that fills the
        // width. The 0.8 leaves a 20% margin and 12 is the cap. For example, 96 / 5000 * 1000 *
        // 0.8 = 15.36, which is capped to 12.
        return Math.min(availableWidth / _font.getStringWidth(msg) * 1000 * _msgMaxWidthRatio, _maxFontSize);
    }
    /**
     * Calculates a string's width with the font.
     * @param msg the string for calculating with
     * @param fontSize font size
     * @return the string width with the font
     * @throws IOException if the font fails to measure the string
     */
    private float getStringWidth(String msg, float fontSize) throws IOException{
        return _font.getStringWidth(msg) / 1000 * fontSize;
    }

}
