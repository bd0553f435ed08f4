package app.platform;

/**
 * A monospaced bitmap font for TextPainter. release runs once, when the game loop ends and the
 * view is destroyed.
 */
public abstract class CustomFont {
	public static int spacing = 0;
	public static int lineSpacing = 0;

	public abstract int getCharWidth();

	public abstract int getLineHeight();

	public abstract void drawString(Graphics graphics, String text, int x, int y, int color, int spacing);

	public abstract void release();
}
