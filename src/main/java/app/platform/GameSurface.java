/*
 * Draws one frame of its owning GameView on demand: drawFrame locks the surface canvas, lends it
 * to the view's Graphics, runs draw and posts the result, and a null canvas, as before the surface
 * exists, skips the frame.
 */
package app.platform;

import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public final class GameSurface extends SurfaceView {
	private SurfaceHolder holder = getHolder();
	final GameView owner;

	public GameSurface(GameView gameView) {
		super(AFAPP.getInstance());
		this.owner = gameView;
	}

	public static void ensureInit() {
	}

	public final void drawFrame() {
		Canvas canvas = this.holder.lockCanvas(null);
		if (canvas != null) {
			synchronized (this.holder) {
				onDraw(canvas);
			}
			this.holder.unlockCanvasAndPost(canvas);
		}
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		this.owner.graphics.canvas = canvas;
		this.owner.draw(this.owner.graphics);
	}
}
