package app.platform;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * J2ME-style drawing on an Android canvas. Transforms are the MIDP Sprite.TRANS_* codes: bit 4
 * swaps the axes, bit 2 mirrors x and bit 1 mirrors y, the flips coming before the swap.
 * <p>
 * One paint serves fills and images, so setColor's alpha (and a fill's) applies to the image
 * draws that follow. A clip from setClip or from a text box lasts until the next Graphics call.
 */
public final class Graphics {
	public Canvas canvas;
	// The save count that setClip or a text box restores to; 0 when no such clip is set.
	private int clipCount = 0;

	private static final Paint paint = new Paint();
	private static final Matrix TRANSPOSE = new Matrix();

	static {
		TRANSPOSE.setValues(new float[] { 0, 1, 0, 1, 0, 0, 0, 0, 1 });
	}

	public Canvas getCanvas() {
		return this.canvas;
	}

	/**
	 * The transform meaning "first, then then". For example, ROT90 (5) then MIRROR (2) gives the
	 * plain axis swap 4.
	 */
	public static byte combineTransform(int first, int then) {
		int t = first >> 2 & 1;
		int x = first >> 1 & 1 ^ (t != 0 ? then & 1 : then >> 1 & 1);
		int y = first & 1 ^ (t != 0 ? then >> 1 & 1 : then & 1);
		return (byte) ((t ^ then >> 2 & 1) << 2 | x << 1 | y);
	}

	/**
	 * Colours from asset data carry alpha 0, which means opaque.
	 */
	public static int colorFor(int color) {
		return (color & 0xFF000000) == 0 ? color | 0xFF000000 : color;
	}

	/**
	 * Only the alpha byte is used: later image draws take it, and 0xFF000000 resets them to
	 * opaque.
	 */
	public static void setColor(int argb) {
		paint.setAlpha(argb >>> 24);
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
		rect(g, x, y, w, h, argb, null, Paint.Style.FILL);
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h, int color, short[] clip) {
		rect(g, x, y, w, h, colorFor(color), clip, Paint.Style.FILL);
	}

	public static void drawRect(Graphics g, int x, int y, int w, int h, int color, short[] clip) {
		rect(g, x, y, w, h, colorFor(color), clip, Paint.Style.STROKE);
	}

	/**
	 * Angles as on Android: 0 is 3 o'clock and the sweep runs clockwise.
	 */
	public static void fillArc(Graphics g, int x, int y, int w, int h, int start, int sweep, int argb) {
		Canvas canvas = begin(g, null);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(argb);
		canvas.drawArc(new RectF(x, y, x + w, y + h), start, sweep, true, paint);
		canvas.restore();
	}

	public static void clipRect(Graphics g, int left, int top, int right, int bottom) {
		g.canvas.clipRect(left, top, right, bottom);
	}

	/**
	 * Replaces the clip, without Region.Op.REPLACE (which API 28+ rejects): the canvas goes back
	 * to the saved count, then saves and clips again.
	 */
	public static void setClip(Graphics g, int left, int top, int right, int bottom) {
		Canvas canvas = begin(g, null);
		g.clipCount = canvas.getSaveCount() - 1;
		canvas.clipRect(left, top, right, bottom);
	}

	public static void drawImage(Graphics g, Bitmap2 img, int x, int y, int transform) {
		drawRegion(g, img, x, y, 0, 0, img.getWidth(), img.getHeight(), transform, null);
	}

	public static void drawRegion(Graphics g, Bitmap2 img, int x, int y, int srcX, int srcY, int w, int h, int transform) {
		drawRegion(g, img, x, y, srcX, srcY, w, h, transform, null);
	}

	/**
	 * The transformed box (h by w when the axes swap) has its top-left at x, y. A null image,
	 * from an entry whose load failed, draws nothing.
	 */
	public static void drawRegion(Graphics g, Bitmap2 img, int x, int y, int srcX, int srcY, int w, int h, int transform, short[] clip) {
		if (img == null) {
			return;
		}
		boolean swap = (transform & 4) != 0;
		Canvas canvas = begin(g, clip);
		canvas.clipRect(x, y, x + (swap ? h : w), y + (swap ? w : h));
		Matrix matrix = new Matrix();
		matrix.setTranslate(-srcX, -srcY);
		matrix.postScale((transform & 2) != 0 ? -1 : 1, (transform & 1) != 0 ? -1 : 1, w / 2f, h / 2f);
		if (swap) {
			matrix.postConcat(TRANSPOSE);
		}
		matrix.postTranslate(x, y);
		canvas.drawBitmap(img.getBitmap(), matrix, paint);
		canvas.restore();
	}

	private static void rect(Graphics g, int x, int y, int w, int h, int argb, short[] clip, Paint.Style style) {
		Canvas canvas = begin(g, clip);
		paint.setStyle(style);
		paint.setColor(argb);
		canvas.drawRect(x, y, x + w, y + h, paint);
		canvas.restore();
	}

	/**
	 * Drops the clip of setClip or of a text box, then saves and applies clip, given as x, y,
	 * width, height; null means none. The caller restores.
	 */
	private static Canvas begin(Graphics g, short[] clip) {
		Canvas canvas = g.canvas;
		if (g.clipCount > 0) {
			canvas.restoreToCount(g.clipCount);
			g.clipCount = 0;
		}
		canvas.save();
		if (clip != null) {
			canvas.clipRect(clip[0], clip[1], clip[0] + clip[2], clip[1] + clip[3]);
		}
		return canvas;
	}
}
