package app.platform;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {
	private static final int R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF;

	@Test
	public void combineTransformAppliesFirstThenSecond() {
		int[][] cases = { { 0, 6, 6 }, { 4, 1, 6 }, { 1, 4, 5 }, { 5, 2, 4 }, { 2, 5, 7 }, { 6, 6, 3 }, { 3, 5, 6 }, { 7, 7, 0 } };
		for (int[] c : cases) {
			assertEquals(c[0] + " then " + c[1], c[2], Graphics.combineTransform(c[0], c[1]));
		}
	}

	/** A 3x1 strip R,G,B drawn with a transform into a 3x3 image at (0,0); returns the pixels read along its row or column. */
	private static int[] draw(int transform, boolean column) {
		Bitmap2 strip = Bitmap2.create(3, 1);
		strip.getBitmap().setPixels(new int[] { R, G, B }, 0, 3, 0, 0, 3, 1);
		Bitmap2 dst = Bitmap2.create(3, 3);
		Graphics.drawImage(dst.getGraphics(), strip, 0, 0, transform);
		int[] out = new int[3];
		for (int i = 0; i < 3; i++) {
			out[i] = column ? dst.getBitmap().getPixel(0, i) : dst.getBitmap().getPixel(i, 0);
		}
		return out;
	}

	@Test
	public void drawImageUsesMidpTransforms() {
		assertEquals(B, draw(2, false)[0]); // mirror
		assertEquals(R, draw(2, false)[2]);
		assertEquals(R, draw(5, true)[0]); // rot90: the top row becomes the right column, read top down
		assertEquals(B, draw(5, true)[2]);
		assertEquals(B, draw(6, true)[0]); // rot270
		assertEquals(G, draw(4, true)[1]); // transpose
		assertEquals(0, draw(5, false)[1]); // nothing outside the transformed box
	}

	@Test
	public void regionClipAndAlpha() {
		Bitmap2 strip = Bitmap2.create(3, 1);
		strip.getBitmap().setPixels(new int[] { R, G, B }, 0, 3, 0, 0, 3, 1);
		Bitmap2 dst = Bitmap2.create(4, 1);
		Graphics g = dst.getGraphics();
		// source x 1, width 2, drawn at x 1 but clipped to {x 2, width 2}
		Graphics.drawRegion(g, strip, 1, 0, 1, 0, 2, 1, 0, new short[] { 2, 0, 2, 1 });
		assertEquals(0, dst.getBitmap().getPixel(1, 0));
		assertEquals(B, dst.getBitmap().getPixel(2, 0));
		Graphics.fillRect(g, 3, 0, 1, 1, 0x00FFFFFF); // alpha 0 paints nothing
		assertEquals(0, dst.getBitmap().getPixel(3, 0));
		Graphics.setColor(0x80000000);
		Graphics.drawRegion(g, strip, 0, 0, 0, 0, 1, 1, 0);
		Graphics.setColor(0xFF000000);
		assertEquals(0x80, dst.getBitmap().getPixel(0, 0) >>> 24, 1);
	}
}
