/*
 * Checks GraphicsImpl by drawing onto its own 80 by 60 bitmap and sampling pixels. Each test draws
 * with the blue 4-pixel pen and red brush set in start, then compares exact colours at chosen
 * points or counts painted pixels in an area. Shapes, paths, text, clips and images all go through
 * the same bitmap, which is erased between groups.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GraphicsImplTest {
	/**
	 * Expected colours for at; T is 0, fully transparent, the colour of untouched pixels.
	 */
	static final int R = Color.RED, B = Color.BLUE, G = Color.GREEN, T = 0;
	GraphicsImpl g;

	@Before
	public void start() {
		Robolectric.buildActivity(App.class).setup();
		GraphicsImpl.clearPool();
		g = GraphicsImpl.create(80, 60);
		g.setPen(B, 4, 0, 0, null);
		g.setBrush(R);
	}

	/**
	 * Compares as hex strings so a failure shows both colours readably, with "x,y" as the message.
	 */
	void at(int color, int x, int y) {
		assertEquals(x + "," + y, Integer.toHexString(color), Integer.toHexString(g.getBitmap().getPixel(x, y)));
	}

	/**
	 * Counts pixels with non-zero alpha in the half-open box [x0,x1) by [y0,y1), whatever their
	 * colour.
	 */
	int painted(int x0, int y0, int x1, int y1) {
		int n = 0;
		for (int x = x0; x < x1; x++)
			for (int y = y0; y < y1; y++)
				n += Color.alpha(g.getBitmap().getPixel(x, y)) > 0 ? 1 : 0;
		return n;
	}

	@Test
	public void drawsShapesAndPathsIntoItsBitmap() {
		assertEquals(60, g.getBitmap().getHeight());
		g.fillRect(2, 2, 18, 18);
		g.drawRect(24, 4, 36, 16);
		g.drawEllipse(42, 2, 58, 18);
		g.drawLine(2, 26, 18, 26);
		g.drawLines(new float[] { 2, 34, 18, 34 });
		g.drawArc(20, 20, 40, 40, 0, 90);
		g.drawPie(40, 20, 60, 40, 0, 90);
		g.fillPolygon(new float[] { 2, 42, 18, 42, 2, 58 });
		g.fillPie(20, 40, 40, 60, 0, 90, true);
		g.fillEllipse(42, 42, 58, 58);
		g.drawPolygon(new float[] { 62, 2, 78, 2, 62, 18 });
		// Filled shapes come out red and outlined ones blue with a clear inside; for example
		// drawRect leaves (30,10) transparent while its left edge at x 24 is blue.
		at(R, 10, 10); at(T, 1, 1); at(B, 24, 10); at(T, 30, 10); at(B, 42, 10); at(T, 50, 10);
		at(B, 10, 26); at(B, 10, 34); at(T, 10, 30); at(B, 37, 37); at(T, 22, 22); at(B, 50, 35); at(T, 54, 34);
		at(R, 5, 45); at(T, 15, 55); at(R, 34, 54); at(B, 30, 57); at(T, 24, 44); at(R, 50, 50);
		at(B, 62, 10); at(T, 66, 6);

		g.getBitmap().eraseColor(T);
		g.setBrush(R);
		Path p = GraphicsImpl.createPath();
		p.addRect(0, 0, 40, 40, Path.Direction.CW);
		p.addRect(10, 10, 30, 30, Path.Direction.CW);
		// Both rectangles wind the same way, so under the default fill type the inner square is
		// filled too; after setFillType(p, false) the blue fill skips it, leaving (20,20) red.
		g.fillPath(p);
		GraphicsImpl.setFillType(p, false);
		g.setBrush(B);
		g.fillPath(p);
		at(R, 20, 20); at(B, 5, 5);
		Path q = GraphicsImpl.createPath();
		// The 0 to 180 degree arc in the box 40..80 by 0..40 is the lower half of the circle, so
		// its stroke reaches (60,40) while (60,1) stays clear, and containment holds for (60,30)
		// but not for (60,10).
		GraphicsImpl.addArcToPath(q, 40, 0, 80, 40, 0, 180);
		g.drawPath(q);
		at(B, 60, 40); at(T, 60, 1);
		assertTrue(GraphicsImpl.pathContainsPoint(q, 60, 30));
		assertFalse(GraphicsImpl.pathContainsPoint(q, 60, 10));
	}

	@Test
	public void drawsTextImagesAndClips() {
		Typeface f = GraphicsImpl.createFont("sans-serif", true, false);
		assertTrue(f.isBold());
		// Bold and italic together still report Typeface.BOLD as the style here.
		assertEquals(Typeface.BOLD, GraphicsImpl.createFont("serif", true, true).getStyle());
		Paint.FontMetricsInt m = new Paint.FontMetricsInt();
		float[] w = new float[2], v = new float[2];
		GraphicsImpl.getFontMetricsInt(f, 20, "iW".toCharArray(), w, m);
		assertTrue(m.ascent < 0 && m.descent > 0 && w[1] > w[0]);
		g.setFont(f, 20, R);
		g.getTextWidths("iW".toCharArray(), 2, v);
		assertArrayEquals(w, v, 0);
		g.drawText("WW".toCharArray(), 2, 0, 0);
		assertTrue(painted(0, 0, 40, 25) > 20);
		// Drawn at (50,59) with a quarter-turn angle, the glyph lands left of x 51 and nothing
		// reaches x 52 or beyond.
		g.drawText("W".toCharArray(), 1, 50, 59, Math.PI / 2, 0, 0);
		assertTrue(painted(30, 35, 51, 60) > 20);
		assertEquals(0, painted(52, 30, 80, 60));
		g.getBitmap().eraseColor(T);

		g.save();
		assertTrue(g.intersectClip(0, 0, 10, 10));
		g.fillRect(0, 0, 80, 60);
		// setClip replaces the earlier 0..10 clip instead of intersecting with it, so x 10..20
		// stays transparent, and restore lifts the clip for the last fill.
		assertTrue(g.setClip(20, 0, 30, 10));
		g.setBrush(B);
		g.fillRect(0, 0, 80, 60);
		g.restore();
		g.fillRect(40, 0, 45, 5);
		at(R, 5, 5); at(B, 25, 5); at(T, 15, 5); at(T, 35, 5); at(B, 42, 2);

		Bitmap src = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		src.eraseColor(G);
		// Makes columns 2 and 3 white on every row, so the source rectangle 2,0,2,4 is all white.
		for (int y = 0; y < 8; y++)
			src.setPixel(2 + y / 4, y % 4, Color.WHITE);
		g.drawImage(0, 20, 10, 10, src, 2, 0, 2, 4);
		g.drawMaskedImage(20, 20, 10, 10, src, 2, 0, 2, 4, R);
		// A bitmap brush repeats every 4 pixels: x 4 maps to column 0 (green) and x 6 to column 2
		// (white).
		g.setBrush(src);
		g.fillRect(0, 40, 80, 50);
		at(Color.WHITE, 5, 25); at(R, 25, 25); at(G, 4, 45); at(Color.WHITE, 6, 45);
		g.setBrush(B);
		g.fillRect(0, 50, 80, 60);
		at(B, 4, 55); at(B, 6, 55);
	}
}
