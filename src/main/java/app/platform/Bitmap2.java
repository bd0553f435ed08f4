package app.platform;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import app.util.ResourcePack;

public final class Bitmap2 {
	public static boolean preloadTexts;
	private final Bitmap bitmap;
	private Graphics graphics;

	private Bitmap2(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Reads the asset res/name.png, a new image on each call; null when it is missing.
	 */
	public static Bitmap2 load(String name) {
		byte[] data = ResourceLoader.readBytes("res/" + name + ".png");
		Bitmap bitmap = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
		return bitmap != null ? new Bitmap2(bitmap) : null;
	}

	/**
	 * A mutable, fully transparent image to draw into.
	 */
	public static Bitmap2 create(int width, int height) {
		return new Bitmap2(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
	}

	/**
	 * An image of a pack, by name. The original use of type, path and flags is unknown; here a
	 * non-empty path names a palette file under the pack's folder. Null when it cannot be read.
	 */
	public static Bitmap2 create(String name, String type, String path, int flags, ResourcePack pack) {
		byte[] data = pack.loadFile(name);
		if (data == null) {
			return null;
		}
		if (path != null && path.length() > 0) {
			PaletteSwapper swapper = new PaletteSwapper("res/" + pack.getDirPrefix() + path);
			swapper.remap(data);
			swapper.clearMap();
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		return bitmap != null ? new Bitmap2(bitmap) : null;
	}

	public Bitmap getBitmap() {
		return this.bitmap;
	}

	public Graphics getGraphics() {
		if (this.graphics == null) {
			this.graphics = new Graphics();
			this.graphics.canvas = new Canvas(this.bitmap);
		}
		return this.graphics;
	}

	public int getWidth() {
		return this.bitmap.getWidth();
	}

	public int getHeight() {
		return this.bitmap.getHeight();
	}

	/**
	 * Safe to repeat, and after the caller has recycled getBitmap() itself.
	 */
	public void dispose() {
		if (!this.bitmap.isRecycled()) {
			this.bitmap.recycle();
		}
		this.graphics = null;
	}
}
