/*
 * Abstract game screen that owns a drawing surface and turns key and touch input into a polled key
 * state. Input callbacks from AFAPP only update pending fields, and updateKeys, called once per
 * tick, folds them into keysSnapshot and currentKey for the screen's logic to read. Touches are
 * hit-tested against two optional regions, one giving a key number and one a touch index.
 * touchPhase bits 1, 2 and 4 mark a press captured, a press applied and a release. Static fields
 * hold display and viewport sizes shared by every screen.
 */
package app.platform;

import android.app.Activity;
import android.view.WindowManager;

import java.util.Vector;

public abstract class GameView {
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public static int viewWidth = 240;
	public static int viewHeight = 320;
	public static int viewportX = 0;
	public static int viewportY = 0;
	private static short[] viewportRect = null;
	Graphics graphics = new Graphics();
	private int keysDown = 0;
	private int keysSnapshot = 0;
	private int lastKey = -1;
	private int currentKey = -1;
	private int pendingTouchIndex = -1;
	private int touchPhase = 0;
	private int pendingKey = -1;
	private int heldKey = -1;
	private boolean softKeyMode = false;
	/**
	 * Built in the field initializer, so AFAPP's instance must exist before any GameView is
	 * constructed.
	 */
	private GameSurface view = new GameSurface(this);

	public int touchIndex = -1;
	protected TouchRegion keyRegion = null;
	protected TouchRegion touchRegion = null;
	protected boolean recordEvents = false;
	protected boolean touchActive = false;
	private boolean surfaceReady = false;
	protected String titleA = null;
	protected String titleB = null;
	protected Vector pressHistory;
	protected Vector dragHistory;
	private String nameA = null;
	private String nameC = null;

	protected abstract void draw(Graphics graphics);

	private static int hitTestRegion(TouchRegion region, int x, int y) {
		return region != null ? region.hitTest(x, y) : -1;
	}

	/**
	 * The visible size is clamped to the screen: setDisplaySize(480, 800, 500, 600) leaves
	 * viewWidth 480 and viewHeight 600. The viewport rectangle is captured only on the first call.
	 */
	public static final void setDisplaySize(int width, int height, int visibleWidth, int visibleHeight) {
		screenWidth = width;
		screenHeight = height;
		viewWidth = visibleWidth;
		viewHeight = visibleHeight;
		if (viewWidth > screenWidth) {
			viewWidth = screenWidth;
		}
		if (viewHeight > screenHeight) {
			viewHeight = screenHeight;
		}
		if (viewportRect == null) {
			viewportRect = new short[] { (short) viewportX, (short) viewportY, (short) viewWidth, (short) viewHeight };
		}
	}

	/**
	 * In soft-key mode, codes 12, 16, 18, 14 and 15 become game keys 0 to 4, and any other value
	 * passes through unchanged.
	 */
	private static int translateKey(int key) {
		switch (key) {
		case 12:
			key = 0;
			break;
		case 16:
			key = 1;
			break;
		case 18:
			key = 2;
			break;
		case 14:
			key = 3;
			break;
		case 15:
			key = 4;
		}
		return key;
	}

	/**
	 * One-pointer samples go to pressHistory and two-pointer ones to dragHistory, each as {x, y,
	 * millis}; other pointer counts are ignored.
	 */
	private void recordEvent(int x, int y, int pointerCount) {
		if (pointerCount == 1) {
			if (this.pressHistory == null) {
				this.pressHistory = new Vector();
			}
			long[] sample = { x, y, System.currentTimeMillis() };
			this.pressHistory.addElement(sample);
		}
		if (pointerCount == 2) {
			if (this.dragHistory == null) {
				this.dragHistory = new Vector();
			}
			long[] sample = { x, y, System.currentTimeMillis() };
			this.dragHistory.addElement(sample);
		}
	}

	public static int getDisplayWidth() {
		return ((WindowManager) AFAPP.getInstance().getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
	}

	public static int getDisplayHeight() {
		return ((WindowManager) AFAPP.getInstance().getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
	}

	public final GameSurface getView() {
		return this.view;
	}

	final void onPointerDown(int x, int y, int pointerCount) {
		// Only the first down of a touch captures the hit-tested key and index; later downs before
		// a release keep them.
		if (this.touchPhase == 0) {
			this.pendingKey = GameView.hitTestRegion(this.keyRegion, x, y);
			this.pendingTouchIndex = GameView.hitTestRegion(this.touchRegion, x, y);
			this.touchPhase |= 1;
		}
		this.touchActive = true;
		if (this.recordEvents) {
			recordEvent(x, y, pointerCount);
		}
	}

	final void keyPressed(int key) {
		if (this.softKeyMode) {
			key = GameView.translateKey(key);
		}
		// Key numbers are bit positions, so key 3 sets 0x8.
		this.keysDown |= 1 << key;
		this.lastKey = key;
	}

	final void keyReleased(int key) {
		if (this.softKeyMode) {
			key = GameView.translateKey(key);
		}
		this.keysDown &= ~(1 << key);
		this.lastKey = -1;
	}

	final void recordMove(int x, int y, int pointerCount) {
		if (this.recordEvents) {
			recordEvent(x, y, pointerCount);
		}
	}

	public final void repaint() {
		this.view.drawFrame();
	}

	public final void destroy() {
		if (TextPainter.customFont != null) {
			TextPainter.customFont.release();
		}
	}

	protected abstract void onPause();

	protected abstract void onResume();

	public final void updateKeys() {
		// A captured press not yet applied becomes the held key, and a touch outside any key
		// region sets lastKey to 24 instead.
		if (((this.touchPhase & 1) != 0) && ((this.touchPhase & 0x2) == 0)) {
			int key = this.pendingKey;
			if (this.softKeyMode) {
				key = GameView.translateKey(key);
			}
			this.heldKey = key;
			if (key != -1) {
				this.keysDown |= 1 << key;
				this.lastKey = key;
			} else {
				this.lastKey = 24;
			}
			this.touchIndex = this.pendingTouchIndex;
			this.touchPhase |= 2;
		}
		// Once the press is applied and a release is flagged, all touch state returns to idle.
		if (((this.touchPhase & 2) != 0) && ((this.touchPhase & 4) != 0)) {
			this.touchPhase = 0;
			this.pendingKey = -1;
			this.keysDown &= ~(1 << this.heldKey);
			this.heldKey = -1;
			this.lastKey = -1;
			this.pendingTouchIndex = -1;
			this.touchIndex = -1;
		}
		// Logic reads the snapshot, so the key state stays fixed between calls.
		this.keysSnapshot = this.keysDown;
		this.currentKey = this.lastKey;
		// With no last key, the lowest held bit wins: keysSnapshot 0b1010 gives currentKey 1.
		if ((this.currentKey == -1) && (this.keysSnapshot != 0)) {
			for (int key = 0; key <= 24; key++) {
				if ((this.keysSnapshot & 1 << key) != 0) {
					this.currentKey = key;
					break;
				}
			}
		}
	}

	public final boolean isBackPressed() {
		// Bit 20 is the back key as mapped by AFAPP.
		return (this.keysSnapshot & 0x100000) != 0;
	}

	public final boolean isBackReleased() {
		return (this.keysSnapshot & 0x100000) == 0;
	}

	final void clearKeys() {
		if ((this.touchPhase & 1) != 0) {
			this.touchPhase |= 4;
		}
		this.touchActive = false;
		this.keysSnapshot = 0;
		this.keysDown = 0;
		this.lastKey = -1;
		this.currentKey = -1;
		this.touchPhase = 0;
		this.pendingKey = -1;
		this.heldKey = -1;
		this.touchIndex = -1;
		this.pendingTouchIndex = -1;
	}

	/**
	 * Starts from no key held, once the key table is bound.
	 */
	public final void initKeys() {
		clearKeys();
	}

	/**
	 * Nothing to set up: the surface is ready once it is added to a layout.
	 */
	public void init() {
	}

	public final GameSurface getSurface() {
		return this.view;
	}
}
