/*
 * Android activity base that hosts the game. It makes the window full-screen with no title and
 * starts the game once per process. It forwards key, touch and pause events to the GameView that
 * ScreenManager reports as current. Hardware key codes are first mapped to game key numbers, and
 * events are dropped while no view is current.
 */
package app.platform;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

public abstract class AFAPP extends Activity {

	public static boolean running = false;
	/**
	 * Set by the first activity and never replaced, so GameView, GameSurface and ScreenManager
	 * reach the activity through it.
	 */
	private static AFAPP instance = null;

	public static AFAPP getInstance() {
		return instance;
	}

	public static void forceExit() {
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	protected abstract void onGameStart();

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both must be set before any content view is attached.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// onGameStart runs only for the first activity; a recreated one gets the window setup but
		// does not restart the game.
		if (instance == null) {
			instance = this;
			onGameStart();
		}
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		int key = mapKeyCode(keyCode);
		GameView current = ScreenManager.getCurrent();
		if (current != null) {
			current.keyPressed(key);
		}
		// Only mapped keys are reported as handled, so the rest fall through to the system.
		return key != -1;
	}

	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		int key = mapKeyCode(keyCode);
		GameView current = ScreenManager.getCurrent();
		if (current != null) {
			current.keyReleased(key);
		}
		return key != -1;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		GameView current = ScreenManager.getCurrent();
		if (current != null) {
			// The last pointer gives the coordinates, and the count lets GameView keep one-finger
			// and two-finger samples apart.
			int pointers = event.getPointerCount();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				current.onPointerDown((int) event.getX(pointers - 1), (int) event.getY(pointers - 1), pointers);
				break;
			case MotionEvent.ACTION_MOVE:
				current.recordMove((int) event.getX(pointers - 1), (int) event.getY(pointers - 1), pointers);
				break;
			case MotionEvent.ACTION_UP:
				current.clearKeys();
			}
		}
		return false;
	}

	/**
	 * Keys map to bit positions in GameView's key mask: pad up, right, down, left and centre give
	 * 0 to 4, back 20, home 21, menu 22, power 23, and anything else -1.
	 */
	private static int mapKeyCode(int keyCode) {
		int key = -1;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			key = 0;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			key = 1;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			key = 2;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			key = 3;
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			key = 4;
			break;
		case KeyEvent.KEYCODE_MENU:
			key = 22;
			break;
		case KeyEvent.KEYCODE_BACK:
			key = 20;
			break;
		case KeyEvent.KEYCODE_HOME:
			key = 21;
			break;
		case KeyEvent.KEYCODE_POWER:
			key = 23;
			break;
		}
		return key;
	}

	private boolean paused = false;

	@Override
	protected void onPause() {
		super.onPause();
		// Only real transitions are forwarded, so repeated pauses reach the view once.
		if (!this.paused) {
			this.paused = true;
			System.out.println("isPaused==" + this.paused);
			GameView current = ScreenManager.getCurrent();
			if (current != null) {
				current.onPause();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.paused) {
			this.paused = false;
			GameView current = ScreenManager.getCurrent();
			if (current != null) {
				current.onResume();
			}
		}
	}
}
