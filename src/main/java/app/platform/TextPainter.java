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

	/**
	 * A custom font is monospaced, so ch is ignored then.
	 */
	private static int charWidth(char ch) {
		int i;
		if (customFont != null) {
			i = customFont.getCharWidth() + CustomFont.spacing;
		} else {
			charBuf[0] = ch;
			i = (int) paint.measureText(charBuf, 0, 1);
		}
		return i;
	}

	public static int stringWidth(String text) {
		int i;
		if (text == null) {
			i = 0;
		} else {
			if (customFont != null) {
				// For example, width 10 and spacing 2 over 5 chars give 60.
				i = (customFont.getCharWidth() + CustomFont.spacing) * text.length();
			} else {
				i = (int) paint.measureText(text);
			}
		}
		return i;
	}

	public static void init() {
		try {
			Paint.FontMetrics fontMetrics;
			// Flag 1 is ANTI_ALIAS_FLAG.
			paint = new Paint(1);
			fontMetrics = paint.getFontMetrics();
			textSize = paint.getTextSize();
			float[] widths = new float[1];
			// One CJK glyph sets cjkWidth.
			paint.getTextWidths("连", widths);
			cjkWidth = (int) widths[0];
			// top is negative, so bottom minus top gives the full line height.
			lineHeight = (int) (fontMetrics.bottom - fontMetrics.top);
		} catch (Exception e) {
			System.out.println("init font error:" + e.getMessage());
			e.printStackTrace();
		}
	}

	public static void initWithSize(float size) {
		try {
			Paint.FontMetrics fontMetrics;
			paint = new Paint(1);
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
		// Both offsets are zeroed each call, so drawing starts exactly at x, y.
		offsetX = 0;
		offsetY = 0;
		int i = stringWidth(text);
		int j = lineHeightValue();
		int k = x + offsetX;
		int m = y + offsetY;
		if (customFont != null) {
			customFont.drawString(graphics, text, k, m, color, CustomFont.spacing);
		} else {
			paint.setColor(Graphics.colorFor(color));
			Graphics.setClip(graphics, k, m, k + i, m + j);
			if ((clip != null) && (clip.length >= 4)) {
				// Text wholly outside the clip, given as x, y, width, height, draws nothing.
				// clipRect takes right and bottom edges.
				if ((i + k <= clip[0]) || (k >= clip[0] + clip[2]) || (j + m <= clip[1]) || (m >= clip[1] + clip[3])) {
					return;
				}
				Graphics.clipRect(graphics, clip[0], clip[1], clip[0] + clip[2], clip[1] + clip[3]);
			}
			// The baseline is the top plus line height minus descent, so y is the top of the text
			// line.
			graphics.canvas.drawText(text, k, j + m - paint.descent(), paint);
		}
	}

	private static Vector lineBuffer = null;

	/**
	 * 切割字符串
	 * 
	 */
	public static final String[] wrapText(String text, int maxWidth) {
		// '|' forces a break and is dropped. A char that would pass maxWidth starts the next line.
		// For example, width 8 and maxWidth 20 turn "abcd" into "ab" and "cd". Empty text gives
		// one empty line.
		int i = text.length();
		int j = 0;
		int k = 0;
		if (lineBuffer == null) {
			lineBuffer = new Vector(0);
		} else {
			lineBuffer.removeAllElements();
		}
		int n = 0;
		for (; n < i; n++) {
			char c = text.charAt(n);
			j += charWidth(c);
			if (c == '|') {
				lineBuffer.addElement(text.substring(k, n));
				k = n + 1;
				j = 0;
				continue;
			}
			if (j > maxWidth) {
				lineBuffer.addElement(text.substring(k, n));
				k = n;
				j = charWidth(c);
			}
		}
		lineBuffer.addElement(text.substring(k, n));
		int size = lineBuffer.size();
		String[] lines = new String[size];
		for (int i1 = 0; i1 < size; i1++) {
			lines[i1] = ((String) lineBuffer.elementAt(i1));
		}
		return lines;
	}

	public static int lineHeightValue() {
		// A custom font adds its line spacing; the system paint uses its measured height.
		return customFont != null ? customFont.getLineHeight() + CustomFont.lineSpacing : lineHeight;
	}
}
