/*
 * Measures, draws and wraps text with either a custom bitmap font or a shared anti-aliased Paint.
 * With customFont set, every character takes the same advance, its char width plus
 * CustomFont.spacing. Without it, Paint does the measuring, so init or initWithSize must run
 * first.
 */
package app.platform;

import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Vector;

public final class TextPainter {
	private static Paint paint;
	private static int cjkWidth;
	private static int lineHeight;
	private static float textSize = 0.0F;
	private static Rect bounds = new Rect();

	static CustomFont customFont = null;
	private static char[] charBuf = new char[1];
	private static byte[] byteBuf = null;

	private static int charWidth(char ch) {
		int width;
		if (customFont != null) {
			width = customFont.getCharWidth() + CustomFont.spacing;
		} else {
			charBuf[0] = ch;
			width = (int) paint.measureText(charBuf, 0, 1);
		}
		return width;
	}

	/**
	 * Null text measures 0; with a custom font of width 12 and spacing 2, "abc" measures 42.
	 */
	public static int stringWidth(String text) {
		int width;
		if (text == null) {
			width = 0;
		} else {
			if (customFont != null) {
				width = (customFont.getCharWidth() + CustomFont.spacing) * text.length();
			} else {
				width = (int) paint.measureText(text);
			}
		}
		return width;
	}

	public static void init() {
		try {
			Paint.FontMetrics fontMetrics;
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			fontMetrics = paint.getFontMetrics();
			textSize = paint.getTextSize();
			float[] widths = new float[1];
			// The width of one CJK character and the metrics' top-to-bottom span are cached as
			// cjkWidth and lineHeight.
			paint.getTextWidths("连", widths);
			cjkWidth = (int) widths[0];
			lineHeight = (int) (fontMetrics.bottom - fontMetrics.top);
		} catch (Exception e) {
			System.out.println("init font error:" + e.getMessage());
			e.printStackTrace();
		}
	}

	public static void initWithSize(float size) {
		try {
			Paint.FontMetrics fontMetrics;
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setTextSize(size);
			fontMetrics = paint.getFontMetrics();
			textSize = paint.getTextSize();
			float[] widths = new float[1];
			paint.getTextWidths("连", widths);
			cjkWidth = (int) widths[0];
			lineHeight = (int) (fontMetrics.bottom - fontMetrics.top);
		} catch (Exception e) {
			System.out.println("init font error:" + e.getMessage());
			e.printStackTrace();
		}
	}
	/**
	 * 绘制文本
	 * 
	 */
	public static final void drawText(Graphics graphics, String text, int x, int y, int color) {
		drawTextClipped(graphics, text, x, y, color, null);
	}

	private static int offsetX = 0;
	private static int offsetY = 0;

	/**
	 * 裁剪文本
	 * 
	 */
	public static final void drawTextClipped(Graphics graphics, String text, int x, int y, int color, short[] clip) {
		// The offsets are reset on every call, so left and top equal x and y.
		offsetX = 0;
		offsetY = 0;
		int width = stringWidth(text);
		int height = lineHeightValue();
		int left = x + offsetX;
		int top = y + offsetY;
		if (customFont != null) {
			customFont.drawString(graphics, text, left, top, color, CustomFont.spacing);
		} else {
			paint.setColor(Graphics.colorFor(color));
			// The text box and then the caller's clip, given as x, y, width and height, are both
			// passed to Graphics as left, top, right and bottom.
			Graphics.setClip(graphics, left, top, left + width, top + height);
			if ((clip != null) && (clip.length >= 4)) {
				// Text whose box lies wholly outside the clip is skipped: with clip {0, 0, 100,
				// 50}, left 120 draws nothing.
				if ((width + left <= clip[0]) || (left >= clip[0] + clip[2]) || (height + top <= clip[1]) || (top >= clip[1] + clip[3])) {
					return;
				}
				Graphics.clipRect(graphics, clip[0], clip[1], clip[0] + clip[2], clip[1] + clip[3]);
			}
			// The baseline is the box bottom less the descent, so (x, y) acts as the top-left
			// corner.
			graphics.canvas.drawText(text, left, height + top - paint.descent(), paint);
		}
	}

	private static Vector lineBuffer = null;

	/**
	 * 切割字符串
	 * 
	 */
	public static final String[] wrapText(String text, int maxWidth) {
		// Text must not be null. A '|' forces a break and is dropped, and otherwise the character
		// that pushes the width past maxWidth starts the next line. With 8-pixel characters and
		// maxWidth 20, "abcd" gives "ab" and "cd".
		int length = text.length();
		int lineWidth = 0;
		int lineStart = 0;
		if (lineBuffer == null) {
			lineBuffer = new Vector(0);
		} else {
			lineBuffer.removeAllElements();
		}
		int n = 0;
		for (; n < length; n++) {
			char c = text.charAt(n);
			lineWidth += charWidth(c);
			if (c == '|') {
				lineBuffer.addElement(text.substring(lineStart, n));
				lineStart = n + 1;
				lineWidth = 0;
				continue;
			}
			if (lineWidth > maxWidth) {
				lineBuffer.addElement(text.substring(lineStart, n));
				lineStart = n;
				lineWidth = charWidth(c);
			}
		}
		// The last line is always added, so empty text or a trailing '|' yields an empty line.
		lineBuffer.addElement(text.substring(lineStart, n));
		int size = lineBuffer.size();
		// The copy matters because lineBuffer is static and is cleared on the next call.
		String[] lines = new String[size];
		for (int i = 0; i < size; i++) {
			lines[i] = ((String) lineBuffer.elementAt(i));
		}
		return lines;
	}

	public static int lineHeightValue() {
		return customFont != null ? customFont.getLineHeight() + CustomFont.lineSpacing : lineHeight;
	}
}
