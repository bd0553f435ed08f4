/*
 * Android entry activity. On start it builds the single GameCanvas, adds its view to the layout,
 * records the screen size, registers the accelerometer listener and runs the canvas on its own
 * thread. State is shared through static fields such as gameView, tiltDirection and
 * messagePending. showMessage posts message ids to handler, and the dialog button listeners clear
 * messagePending again. onPause and onResume toggle GameCanvas.paused and the sensor registration.
 */
package game.td.core.free;

import app.platform.AFAPP;
import app.platform.ScreenManager;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class MainMidlet extends AFAPP {

    // 静态成员变量
    public static MainMidlet activity;
    SensorManager sensorManager;
    /**
     * -1, 0 or 1, written by AccelerometerListener from the y-axis tilt.
     */
    public static int tiltDirection;
    public static GameCanvas gameView;
    Thread gameThread;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * True while a message has been posted and not yet answered. While it is set, showMessage
     * drops new requests.
     */
    public static boolean messagePending;
    // Set by GameCanvas actions 1 and 6; the game loop ends and the process exits.
    public static boolean quitRequested;
    final String[] messages = new String[]{
            "Quit the game?",
            "Give up?",
            "Fail! Challenge it again?",
            "Resume the game?",
            "Restart?",
            "Yes",
            "No",
            "Are you sure to buy this? ",
            "Need teaching help?",
            "",
            "Spend Gold Coins Pay 2000 gold coins to activate levels?",
    };

    /**
     * The same instance is used for every register and unregister call, which lets onPause remove
     * exactly what onResume or onGameStart added.
     */
    private SensorEventListener sensorListener = new AccelerometerListener(this);
    String pendingText = null;

    static {
        gameView = null;
        activity = null;
        tiltDirection = 0;
        screenWidth = 0;
        screenHeight = 0;
        messagePending = false;
    }

    /**
     * Sends messageId as Message.what to handler. A second call before a dialog button clears
     * messagePending is dropped, not queued. handler starts null, so onGameStart must have run
     * first.
     */
    public static void showMessage(int messageId) {
        if (!messagePending) {
            messagePending = true;
            Message msg = new Message();
            msg.what = messageId;
            handler.sendMessage(msg);
        }
    }

    @Override
    protected final void onGameStart() {
        // The guard stops a second onGameStart from building another canvas, thread and sensor
        // registration. handler is still replaced on every call.
        if (gameView == null) {
            activity = this;

            //保持屏幕常亮
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            //创建游戏画面
            gameView = new GameCanvas();
            gameView.init();

            ScreenManager.setCurrent(gameView);

            //设置主布局
            setContentView(R.layout.main);
            FrameLayout mainLayout = (FrameLayout) findViewById(R.id.FrameLayout);
            //添加游戏view
            mainLayout.addView(gameView.getView());

            //获取屏幕尺寸
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            // Sizes are raw pixels of the default display, e.g. 800 and 480 on a landscape 800x480
            // screen.
            windowManager.getDefaultDisplay().getMetrics(metrics);
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;


            //获取传感器
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            //注册监听
            sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);

            //启动游戏线程
            gameThread = new Thread(gameView);
            // The thread was created on the previous line, so isAlive is false and start runs.
            if (!gameThread.isAlive()) {
                gameThread.start();
            }
        }
        // A new handler bound to the current activity is made on every onGameStart.
        handler = new MessageDialogHandler(this);
    }

    /**
     * Static so showMessage can reach it without an instance. It is null until onGameStart runs.
     */
    public static Handler handler = null;


    @Override
    protected void onPause() {
        super.onPause();
        // The static flag is shared with the game loop and the dialog listeners. It stays set
        // until onResume or a dialog button clears it.
        GameCanvas.paused = true;
        // sensorManager is null until onGameStart has run, so this covers a pause before start.
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        // Each link is checked because the music object or its player may not exist yet. Only a
        // player that is currently playing is paused.
        if (GameCanvas.musicOn && gameView.music != null && gameView.music.musicPlayer != null && gameView.music.musicPlayer.isPlaying()) {
            gameView.music.musicPlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This lifts the pause flag and listens to the tilt again. Music paused in onPause is
        // not restarted here.
        GameCanvas.paused = false;
        if (sensorManager != null) {
            sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        }
        System.out.println("MainCanvas.onResume(  \u56de\u5230\u6e38\u620f \u4e2d.2222222222222)");
    }
}
