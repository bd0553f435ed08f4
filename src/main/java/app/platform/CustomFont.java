package app.platform;

/**
 * A monospaced bitmap font for TextPainter. release runs at the end of every frame, so it only
 * frees per-frame temporaries.
 */
public abstract class CustomFont {
	public static int spacing = 0;
	public static int lineSpacing = 0;

	public abstract int getCharWidth();

	public abstract int getLineHeight();

	public abstract void drawString(Graphics graphics, String text, int x, int y, int color, int spacing);

	public abstract void release();
}
