/*
 * Wraps an Android Canvas and three paints (stroke, fill, text) into a drawing surface that
 * callers obtain from a shared pool, draw on, and hand back with free(). An instance either owns
 * its Canvas and draws into a Bitmap (created here or supplied), or borrows a caller's Canvas for
 * the duration of one use. Shape, text and image calls pick the paint that matches the operation,
 * and some of them switch a paint flag on for one draw and back off afterwards. Static scratch
 * rectangles, a path and a measuring paint are shared by all instances and are overwritten on each
 * call that uses them.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.Keep;

import java.util.Vector;

class GraphicsImpl {
	
	/**
	 * Target of drawing when the instance was created from a size or a Bitmap; stays null when
	 * drawing goes to a borrowed Canvas.
	 */
	private Bitmap bitmap;
	private Canvas canvas;
	private Paint strokePaint, fillPaint, textPaint;
	/**
	 * Count returned by save() on an owned Canvas, or 0 for a borrowed Canvas or one created
	 * before KitKat; free() uses it to decide whether to keep or drop the Canvas.
	 */
	private int saveCount;

	/**
	 * Instances are never removed individually; obtain() and free() only flip inUse, so the pool
	 * grows to the largest number of surfaces in use at once.
	 */
	static private Vector <GraphicsImpl> pool = new Vector<GraphicsImpl>(3);
	static private Rect srcRect = new Rect();
	static private Rect dstRect = new Rect();
	static private RectF tempRect = new RectF();
	/**
	 * Shared paint for font measurement and alpha masking; each user resets it or clears the
	 * shader it set, so no state carries over between calls.
	 */
	static private Paint measurePaint = new Paint();
	static private Path tempPath = new Path();
	
	/**
	 * True from obtain() until free(); obtain() reuses only instances with this flag cleared.
	 */
	private boolean inUse;	
	
	/**
	 * Sets up the same paint defaults that free() restores, so a new instance and a recycled one
	 * start in the same state.
	 */
	private GraphicsImpl() {
		strokePaint = new Paint();
		fillPaint = new Paint();
		textPaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		textPaint.setAntiAlias(true);
		inUse = true;
	}
	
	@Keep
	public static void addArcToPath(Path dstPath, float left, float top,
			float right, float bottom, float startAngle, float sweep) {		
		// arcTo without forceMoveTo joins the arc to the path's last point with a straight
		// segment, so arcs added one after another form a connected outline.
		tempRect.set(left, top, right, bottom);
		dstPath.arcTo(tempRect, startAngle, sweep);
	}

	@Keep
	public static GraphicsImpl create(int width, int height) {
		// Passing null makes the instance use its own Canvas, which the new bitmap is then
		// attached to.
		GraphicsImpl obtained = obtain(null);
		obtained.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		obtained.canvas.setBitmap(obtained.bitmap);
		return obtained;
	}
		
	@Keep
	public static GraphicsImpl create(android.graphics.Bitmap baseBitmap, boolean clear) {
		GraphicsImpl obtained = obtain(null);
		obtained.bitmap = baseBitmap;
		obtained.canvas.setBitmap(baseBitmap);
		if(clear)
		    obtained.canvas.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);
		return obtained;
	}

	@Keep
	public static GraphicsImpl create(android.graphics.Canvas drawingCanvas) {
		return obtain(drawingCanvas);
	}

	@Keep
	public static Typeface createFont(String familyName, boolean isBold, boolean isSerif) {
		int fontStyle = isBold ? Typeface.BOLD : Typeface.NORMAL;				
		// When isSerif is true the family name is ignored and the system "serif" family is used
		// with the requested weight.
		return isSerif ? Typeface.create("serif", fontStyle) : Typeface.create(familyName, fontStyle);
	}
	
	@Keep
	public static Path createPath() {
		Path path = new Path();
		path.setFillType(Path.FillType.WINDING);
		return path;
	}
	
	/**
	 * A supplied Canvas always replaces the current one and records saveCount 0. With null, a
	 * Canvas is created only if the instance has none. On KitKat and later its initial state is
	 * saved so free() can roll back transforms and clips. If the instance already owns a Canvas,
	 * nothing changes.
	 */
	private void attachCanvas(android.graphics.Canvas canvas) {
		int saveCount = 0;
		if(canvas != null) {
			this.canvas = canvas;
		}
		else if(this.canvas == null) {
			this.canvas = new Canvas();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				saveCount = this.canvas.save();
			}
		}
		else
			return;
		this.saveCount = saveCount;
	}
	
	@Keep
	public static void getFontMetricsInt(Typeface nativeFont, float fontSize, char[] text, float[] textWidths, Paint.FontMetricsInt metrics)
	{
		// Resetting first drops any typeface, size or shader left on the shared paint by an
		// earlier call.
		measurePaint.reset();
		measurePaint.setAntiAlias(true);
		measurePaint.setTypeface(nativeFont);
		measurePaint.setTextSize(fontSize);
		if(text != null && textWidths != null) {
			// Widths are measured for textWidths.length characters, so text must hold at least
			// that many.
			measurePaint.getTextWidths(text, 0, textWidths.length, textWidths);
		}
		measurePaint.getFontMetricsInt(metrics);
	}

	static public GraphicsImpl obtain(android.graphics.Canvas drawingCanvas) {
		// Locking the pool keeps two threads from claiming the same free instance or both adding a
		// new one.
		synchronized (GraphicsImpl.pool)
		{
			// Scans from the most recently added instance backwards and takes the first one not in
			// use.
			for(int i = pool.size() - 1; i >= 0; i--) {
				GraphicsImpl candidate = pool.elementAt(i);
				if(!candidate.inUse) {
					candidate.inUse = true;
					candidate.attachCanvas(drawingCanvas);
					return candidate;
				}
			}
			// The constructor already marks the new instance as in use, so it can be added to the
			// pool directly.
			GraphicsImpl graphicsImpl = new GraphicsImpl();
			graphicsImpl.attachCanvas(drawingCanvas);
			pool.add(graphicsImpl);
			return graphicsImpl;
		}		
	}

	static void clearPool() {
		synchronized(pool) {
			// Instances still held by callers stay usable, but after free() they are no longer
			// reachable through obtain().
			pool.clear();	
		}
	}
	
	@Keep
	public static boolean pathContainsPoint(Path path, float x, float y) {
		// Tests the point against a region built from the path and clipped to its bounds rounded
		// outward to whole pixels. The coordinates are floored, so x = 3.7 and y = -0.2 are tested
		// as pixel (3, -1).
		path.computeBounds(tempRect, true);
		Region region = new Region();
		tempRect.roundOut(dstRect);
		region.setPath(path, new Region(dstRect));
		return region.contains((int)Math.floor(x), (int)Math.floor(y));
	}
	
	@Keep
	public static void setFillType(Path path, boolean isWinding) {
		path.setFillType(isWinding ? Path.FillType.WINDING : Path.FillType.EVEN_ODD);		
	}
	
	@Keep
	public void applyAlphaMask(int srcUnused, int windingUnused, int width, int height, android.graphics.Bitmap pattern, android.graphics.Bitmap maskBitmap)
	{
		// The pattern is tiled across the canvas and drawn only where the mask's alpha is set.
		// extractAlpha() keeps the mask's alpha channel and discards its color, and the result is
		// placed at the canvas origin.
		android.graphics.BitmapShader bs = new android.graphics.BitmapShader(pattern,
				android.graphics.Shader.TileMode.REPEAT, android.graphics.Shader.TileMode.REPEAT);
		measurePaint.setShader(bs);
		android.graphics.Bitmap mask = maskBitmap.extractAlpha();
		canvas.drawBitmap(mask, 0, 0, measurePaint);
		measurePaint.setShader(null);
	}

	@Keep
	public void drawArc(int left, int top, int right, int bottom,
			float startAngle, float sweep) {
		tempRect.set(left, top, right, bottom);
		canvas.drawArc(tempRect, startAngle, sweep, false, strokePaint);
	}

	@Keep
	public void drawEllipse(int left, int top, int right, int bottom) {
		tempRect.set(left, top, right, bottom);
		canvas.drawOval(tempRect, strokePaint);
	}

	@Keep
    public void drawImage(int dstX, int dstY, int width, int height,
            android.graphics.Bitmap srcImg, int srcX, int srcY, int srcWidth, int srcHeight) {
		srcRect.set(srcX, srcY, srcX + srcWidth, srcY + srcHeight);
		dstRect.set(dstX, dstY, dstX + width, dstY + height);
		// Bitmap filtering is on only for this draw, because textPaint is also used for text and
		// must return to its default afterwards.
		textPaint.setFilterBitmap(true);
		canvas.drawBitmap(srcImg, srcRect, dstRect, textPaint);
		textPaint.setFilterBitmap(false);
	}

	@Keep
	public void drawLine(float left, float top, float right, float bottom) {
		canvas.drawLine(left, top, right, bottom, strokePaint);
	}

	@Keep
	public void drawLines(float[] vertices) {
		canvas.drawLines(vertices, strokePaint);
	}

	@Keep
	public void drawMaskedImage(int dstX, int dstY, int width, int height,
			android.graphics.Bitmap srcImg, int srcX, int srcY, int srcWidth, int srcHeight, int color) {
		srcRect.set(srcX, srcY, srcX + srcWidth, srcY + srcHeight);
		dstRect.set(dstX, dstY, dstX + width, dstY + height);
		textPaint.setFilterBitmap(true);
		// MULTIPLY tints the image: each source pixel is multiplied by the given color, so white
		// areas take the color and black areas stay black.
		textPaint.setColorFilter(new android.graphics.PorterDuffColorFilter(
				color, android.graphics.PorterDuff.Mode.MULTIPLY));
		canvas.drawBitmap(srcImg, srcRect, dstRect, textPaint);
		textPaint.setColorFilter(null);
		textPaint.setFilterBitmap(false);
	}

	@Keep
	public void drawPath(Path path) {
		canvas.drawPath(path, strokePaint);
	}

	@Keep
	public void drawPie(int left, int top, int right, int bottom,
			float startAngle, float sweep) {
		// Builds a closed wedge: the arc, then a line to the center of the bounding oval, then a
		// line back to the arc's start. For example, start 0 and sweep 90 outline the lower-right
		// quarter, because angles grow clockwise when y points down.
		tempPath.reset();
		tempRect.set(left, top, right, bottom);
		tempPath.arcTo(tempRect, startAngle, sweep);
		tempPath.lineTo(tempRect.centerX(), tempRect.centerY());
		tempPath.close();
		canvas.drawPath(tempPath, strokePaint);
	}

	@Keep
	public void drawPolygon(float[] vertices) {
		// vertices holds x,y pairs and needs at least one pair and an even length. For example,
		// [0,0, 10,0, 10,10] outlines a closed triangle.
		int length = vertices.length;

		tempPath.reset();
		tempPath.moveTo(vertices[0], vertices[1]);
		for (int index = 2; index < length; index += 2)
			tempPath.lineTo(vertices[index], vertices[index + 1]);
		tempPath.close();
		canvas.drawPath(tempPath, strokePaint);

	}

	@Keep
	public void drawRect(int left, int top, int right, int bottom) {
		canvas.drawRect(left, top, right, bottom, strokePaint);
	}

	// by char[], uses setFont
	@Keep
	public void drawText(char[] str, int len, float x, float y) {
		// ascent() is negative, so subtracting it moves the baseline down and y becomes the top of
		// the text. With ascent -12 and y = 100, the baseline is drawn at 112.
		canvas.drawText(str, 0, len, x, y - textPaint.ascent(), textPaint);
	}

	// by char[], rotated, x y : центр поворота, ax, ay -- смещение
	@Keep
	public void drawText(char[] str, int len, float x, float y,double angle, float ax, float ay) {
		canvas.save();
		// The angle is in radians, counterclockwise, and is negated because canvas rotation is
		// clockwise. save/restore keep the rotation from affecting later drawing.
		canvas.rotate((float)Math.toDegrees(-angle), x, y);
		canvas.drawText(str, 0, len, x+ax, y+ay, textPaint);
		canvas.restore();
	}

	@Keep
	public void drawUnderline(float x, float y, float width) {
		// Uses textPaint so the line takes the current text color and alpha.
		canvas.drawLine(x, y, x + width, y, textPaint);
	}

	@Keep
	public void fillEllipse(int left, int top, int right, int bottom) {
		tempRect.set(left, top, right, bottom);
		canvas.drawOval(tempRect, fillPaint);
	}

	@Keep
	public void fillPath(Path path) {
		// Antialiasing is on only for this fill. free() resets fillPaint without it, so rectangles
		// and ellipses are filled with hard edges.
		fillPaint.setAntiAlias(true);
		canvas.drawPath(path, fillPaint);
		fillPaint.setAntiAlias(false);
	}

	@Keep
	public void fillPie(int left, int top, int right, int bottom,
			float startAngle, float sweep, boolean outline) {
		tempPath.reset();
		tempRect.set(left, top, right, bottom);
		tempPath.arcTo(tempRect, startAngle, sweep);
		tempPath.lineTo(tempRect.centerX(), tempRect.centerY());
		tempPath.close();
		// The wedge is filled with antialiasing, and then, if outline is set, the same path is
		// stroked with the current pen.
		fillPaint.setAntiAlias(true);
		canvas.drawPath(tempPath, fillPaint);
		fillPaint.setAntiAlias(false);
		if (outline) {
			canvas.drawPath(tempPath, strokePaint);
		}
	}

	@Keep
	public void fillPolygon(float[] vertices) {
		int length = vertices.length;
		// Same vertex layout and length rule as drawPolygon, filled with the current brush.
		tempPath.reset();
		tempPath.moveTo(vertices[0], vertices[1]);
		for (int index = 2; index < length; index += 2)
			tempPath.lineTo(vertices[index], vertices[index + 1]);
		tempPath.close();
		canvas.drawPath(tempPath, fillPaint);
	}

	@Keep
	public void fillRect(int left, int top, int right, int bottom) {
		canvas.drawRect(left, top, right, bottom, fillPaint);
	}

	@Keep
	public void free() {
		// A positive count means the instance owns the Canvas. Restoring to that count drops
		// transforms and clips left by the caller, and detaching the bitmap lets the Canvas be
		// kept for the next owned use. A borrowed or pre-KitKat Canvas is released instead.
		if (saveCount > 0) {
			canvas.restoreToCount(saveCount);
			canvas.setBitmap(null);
		}
		else
			canvas = null;
		bitmap = null;
		// After reset, the constructor's styles and antialias flags are applied again so the next
		// user starts from known defaults.
		strokePaint.reset();
		textPaint.reset();
		fillPaint.reset();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		textPaint.setAntiAlias(true);
		inUse = false;
	}

	@Keep
	public Bitmap getBitmap() {
		return bitmap;
	}

	@Keep
	public void getTextWidths(char[] str, int len, float[] widths) {
		textPaint.getTextWidths(str, 0, len, widths);
	}

	@Keep
	public boolean intersectClip(int x0, int y0, int x1, int y1) {
		// Narrows the current clip to the rectangle; the result is false when the clip becomes
		// empty.
		return canvas.clipRect(x0, y0, x1, y1, Region.Op.INTERSECT);
	}

	@Keep
	public void restore() {
		canvas.restore();		
	}

	@Keep
	public void rotate(float a) {
		canvas.rotate(a);
	}

	@Keep
	public int save() {
		// Returns the count to pass back for matching restore() calls; the balancing is left to
		// the caller.
		return canvas.save();		
	}

	@Keep
	public void scale(float sx, float sy) {
		canvas.scale(sx, sy);
	}

	@Keep
	public void setAlpha(int a) {
		// Only textPaint is affected, which covers text, underlines and bitmaps drawn through
		// drawImage and drawMaskedImage.
		textPaint.setAlpha(a);
	}

	@Keep
	void setAntiAliasing(boolean line, boolean fill, boolean text) {
		strokePaint.setAntiAlias(line);
		textPaint.setAntiAlias(text);
	}

	@Keep
	public void setBrush(int color) {
		// Clearing the shader is needed because a previous bitmap brush would otherwise override
		// the solid color.
		fillPaint.setShader(null);
		fillPaint.setColor(color);
	}

	@Keep
	public void setBrush(android.graphics.Bitmap bitmap) {
		android.graphics.BitmapShader bs = new android.graphics.BitmapShader(bitmap,
				android.graphics.Shader.TileMode.REPEAT, android.graphics.Shader.TileMode.REPEAT);
		fillPaint.setShader(bs);
	}

	@Keep
	public boolean setClip(int x0, int y0, int x1, int y1) {
		return canvas.clipRect(x0, y0, x1, y1, Region.Op.REPLACE);
	}

	@Keep
	public void setFont(Typeface nativeFont, float size, int textColor) {
		// A null font leaves the typeface, size and color all unchanged.
		if(nativeFont != null) {
			textPaint.setTypeface(nativeFont);
			textPaint.setTextSize(size);
			textPaint.setColor(textColor);
		}		
	}

	@Keep
	public void setPen(int color, float width, int join, int cap,
			float[] intervals) {
		strokePaint.setColor(color);
		strokePaint.setStrokeWidth(width);
		// Join code 2 selects ROUND, 1 selects BEVEL, and any other value MITER. Cap code 2
		// selects SQUARE, 1 selects ROUND, and any other value BUTT.
		strokePaint.setStrokeJoin((join == 2) ? Paint.Join.ROUND
				: (join == 1) ? Paint.Join.BEVEL : Paint.Join.MITER);
		strokePaint.setStrokeCap((cap == 2) ? Paint.Cap.SQUARE
				: (cap == 1) ? Paint.Cap.ROUND : Paint.Cap.BUTT);
		// intervals lists alternating dash and gap lengths starting at phase 0; null gives a solid
		// line.
		strokePaint
				.setPathEffect(intervals != null ? new DashPathEffect(intervals,
						0) : null);
	}

	@Keep
	public void translate(float dx, float dy) {
		canvas.translate(dx, dy);
	}
}
