/*
 * Draws basic shapes on a PDFBox content stream: filled rectangles and circles, solid, double,
 * dashed and dotted lines, and a box crossed by an X. The double, dashed and dotted styles are
 * built from drawLine and drawCircle and spaced so the pattern starts and ends at the endpoints.
 * drawLine and drawCircle reset their color to black; drawRect leaves its fill color set, and
 * drawNotDef uses the current stroking color.
 */
package io.obrifen.doc.io.schema.pdf.utils;

import java.awt.Color;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDPageContentStream;

public class DrawingUtil {

	/**
	 * Factor for the control-point distance when one cubic Bézier curve approximates a quarter
	 * circle.
	 */
	private static final float KAPPA = 0.5522847498f;

	public static void drawRect(PDPageContentStream cs, float x, float y, float w, float h, Color c) throws IOException {
		cs.setNonStrokingColor(c);
		cs.addRect(x, y, w, h);
		cs.fill();
	}

	public static void drawCircle(PDPageContentStream cs, float x, float y, float r, Color c) throws IOException {
		float kr = KAPPA * r;
		float x1 = x - r, x2 = x + r, x3 = x - kr, x4 = x + kr;
		float y1 = y - r, y2 = y + r, y3 = y + kr, y4 = y - kr;
		cs.setNonStrokingColor(c);
		// Four quarter arcs go from the leftmost point through the top, right and bottom points
		// and back.
		cs.moveTo(x1, y);
		cs.curveTo(x1, y3, x3, y2, x, y2);
		cs.curveTo(x4, y2, x2, y3, x2, y);
		cs.curveTo(x2, y4, x4, y1, x, y1);
		cs.curveTo(x3, y1, x1, y4, x1, y);
		cs.fill();
		cs.setNonStrokingColor(Color.BLACK);
	}

	public static void drawLine(PDPageContentStream cs, float x1, float y1, float x2, float y2, float w, Color c) throws IOException {
		cs.setStrokingColor(c);
		cs.setLineWidth(w);
		cs.moveTo(x1, y1);
		cs.lineTo(x2, y2);
		cs.stroke();
		cs.setStrokingColor(Color.BLACK);
	}

	public static void drawDoubleLine(PDPageContentStream cs, float x1, float y1, float x2, float y2, float w, Color c) throws IOException {
		// Each line is a third of the width and offset a third to each side, so the pair spans the
		// full width; e.g. w=3 gives 1pt lines centered at ±1.
		w /= 3;
		// This perpendicular is normalized by the segment length, so the endpoints must differ.
		float dx = -(y2 - y1), dy = x2 - x1;
		float ratio = w / (float) Math.sqrt(dx * dx + dy * dy);
		dx *= ratio;
		dy *= ratio;
		drawLine(cs, x1 + dx, y1 + dy, x2 + dx, y2 + dy, w, c);
		drawLine(cs, x1 - dx, y1 - dy, x2 - dx, y2 - dy, w, c);
	}

	public static void drawDashedLine(PDPageContentStream cs, float x1, float y1, float x2, float y2, float w, Color c) throws IOException {
		float dashLength = w * 2;
		float dis = calDis(x1, y1, x2, y2);
		// unit direction vector
		float dx = (x2 - x1) / dis, dy = (y2 - y1) / dis;
		// Room is reserved for a dash at each end.
		float totalEmptyLength = dis - dashLength * 2;
		float emptyIntervalCount = 1;
		// Dashes are added until each gap is at most w; e.g. w=1, length 20 ends with 6 gaps of 1
		// and 7 dashes of 2.
		while ((totalEmptyLength / emptyIntervalCount) > w) {
			totalEmptyLength -= dashLength;
			emptyIntervalCount++;
		}
		float interval = totalEmptyLength / emptyIntervalCount;
		float curX = x1, curY = y1;
		while (true) {	// draw dashes
			float nxtX = curX + dashLength * dx, nxtY = curY + dashLength * dy;
			boolean reachEnd = calDis(nxtX, nxtY, x1, y1) >= dis;
			if (reachEnd) {
				// The last dash is clamped to the end point so it never overshoots.
				nxtX = x2;
				nxtY = y2;
			}
			drawLine(cs, curX, curY, nxtX, nxtY, w, c);
			if (reachEnd) break;
			curX = nxtX + interval * dx;
			curY = nxtY + interval * dy;
		}
	}

	private static float calDis(float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
	}

	public static void drawDottedLine(PDPageContentStream cs, float x1, float y1, float x2, float y2, float w, Color c) throws IOException {
		float dis = (float) Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
		// unit direction vector
		float dx = (x2 - x1) / dis, dy = (y2 - y1) / dis;
		// Room is reserved for one dot diameter; the loop then adds dots until each gap is at most
		// w.
		float totalEmptyLength = dis - w;
		float emptyIntervalCount = 1;
		while ((totalEmptyLength / emptyIntervalCount) > w) {
			totalEmptyLength -= w;
			emptyIntervalCount++;
		}
		// This is the spacing between dot centers; e.g. w=1, length 10 gives spacing 2 and dots at
		// 0, 2, …, 10.
		float interval = totalEmptyLength / emptyIntervalCount + w;
		int n = (int) (dis / interval);
		for (int i = 0; i <= n; i++) {
			float x = x1 + i * interval * dx, y = y1 + i * interval * dy;
			drawCircle(cs, x, y, w / 2, c);
		}
	}

	public static void drawNotDef(PDPageContentStream cs, float x, float y, float w) throws IOException {
		// A square half of w wide, centered horizontally in w, with y as its bottom edge.
		x += w / 4f;
		w /= 2f;
		cs.addRect(x, y, w, w);
		cs.stroke();
		cs.moveTo(x, y);
		cs.lineTo(x + w, y + w);
		cs.stroke();
		cs.moveTo(x + w, y);
		cs.lineTo(x, y + w);
		cs.stroke();
	}

}
