package game.td.core.free;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/**
 * Plays the host's part for tests and the launcher: starts MainMidlet on an 800x480 screen, feeds it
 * touches, keys and tilt as Android would, and runs the main looper while the game thread plays.
 * Classes using it run with qualifiers w800dp-h480dp and ShadowScreenSurface.
 */
final class GameHost {
    static ActivityController<MainMidlet> controller;

    static MainMidlet start() {
        MainMidlet activity = launch();
        BattleHost.settle(3);
        return activity;
    }

    /** Starts the activity and with it the game thread, without waiting for the menu. */
    static MainMidlet launch() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowScreenSurface.screen = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        controller = Robolectric.buildActivity(MainMidlet.class).setup();
        return controller.get();
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs of real time. */
    static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the game");
            }
            idle(50);
        }
    }

    /** Lets the game thread run for ms of real time while dialogs and other main-looper work run. */
    static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    static void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MainMidlet.activity.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle(150);
    }

    /** Tilts the device: y in m/s² on the accelerometer's y axis. */
    static void tilt(float y) {
        SensorManager sensors = (SensorManager) MainMidlet.activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {0, y, 9.8F}).build());
        idle(150);
    }

    /** The dialog on screen, or null. */
    static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static void answer(int button) {
        dialog().getButton(button).performClick();
        idle(150);
    }

    /** Waits until the fade to the scene is over and the scene's screen has loaded. */
    static void arrive(int scene) {
        BattleHost.settle(scene);
    }

    /** Waits until the game thread has begun n more frames. */
    static void frames(int n) {
        int end = GameCanvas.frameCount + n;
        waitFor(() -> GameCanvas.frameCount >= end, 10000);
        idle(10); // runs what those frames posted to the main looper, e.g. a dialog
    }

    /** A tap the game sees even on a busy machine: it is held, and then let go, for two frames each. */
    static void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        frames(2);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(2);
    }

    /** A drag, with a frame after each move and two after letting go. */
    static void drag(int x1, int y1, int x2, int y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 4; i++) {
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
            frames(1);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        frames(2);
    }

    /**
     * The Back key, held and let go for two frames each; first two frames without it, since the game
     * sees a let-go only outside fades and drops a press that follows one it has not seen let go.
     */
    static void back() {
        frames(2);
        MainMidlet.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        frames(2);
        MainMidlet.activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        frames(2);
    }

    /** Turns the main menu's carousel with the arrow at x and waits out its animation. */
    static void turn(int x) {
        tap(x, 280);
        waitFor(() -> !MainMidlet.gameView.screen.transitioning, 5000);
    }

    /** Reads the save file back as the game does at start. */
    static void reload() throws Exception {
        GameCanvas.heroList.clear();
        GameCanvas.allItems.clear();
        Method load = GameCanvas.class.getDeclaredMethod("loadProgress");
        load.setAccessible(true);
        assertTrue((Boolean) load.invoke(null));
    }
}
