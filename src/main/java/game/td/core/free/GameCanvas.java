/*
 * Runs a scene-based game on its own game thread. run does a one-time setup of keys, screen
 * scaling, menu data, sound and saved progress, then loops at a fixed frame interval through
 * updateGame, repaint and any queued pendingAction. Scenes are plain ints: changeScene releases
 * the current scene's objects and builds the next through setSceneActive, with the heavy loading
 * and releasing done on worker threads that are flagged by loading and releasing. fadeToScene only
 * starts a fade; draw advances it and calls changeScene at full black, showing a loading picture
 * when a battle is involved. Player progress lives in static fields shared with other classes and
 * passes through saveProgress and loadProgress as one byte stream whose field order both must keep
 * identical.
 */
package game.td.core.free;

import af.anim.GameContext;
import app.platform.AFAPP;
import app.platform.Bitmap2;
import app.platform.GameView;
import app.platform.Graphics;
import app.platform.ResourceLoader;
import app.platform.SaveStore;
import app.platform.ScreenManager;
import app.platform.TextPainter;
import app.props.Item;
import app.props.PropertyTable;
import af.util.KeyTable;
import app.util.MathUtil;

import android.graphics.Matrix;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.Vector;

/**
 * Acts both as the view that draw paints and as the Runnable whose run is the frame loop; the two
 * callback methods do nothing per step.
 */
public final class GameCanvas extends GameView implements ReleaseCallback, LoadCallback, Runnable {
    /**
     * Saved as the final boolean of the save stream and restored by loadProgress; no other code
     * here reads it.
     */
    public static boolean bonusFlag;
    /**
     * Wall-clock start of the current frame; frameDelta is the previous frame's end minus its
     * start, sleep included, and drives the one-second fps timer.
     */
    private static long frameStart;
    public static long frameDelta;
    /**
     * Target frame length in milliseconds; the loop sleeps away whatever the frame's work left, so
     * the default 50 caps the rate at 20 frames a second.
     */
    public static long frameInterval;
    public static int level;
    public static int difficulty;
    public static int levelVariant;
    /**
     * Scene numbers, -1 before the first scene, which setSceneActive ignores. changeScene moves
     * currentScene into previousScene, and fadeToScene parks the target in nextScene until the
     * fade reaches full black.
     */
    public static int currentScene;
    public static int previousScene;
    public static int nextScene;
    /**
     * Screen offsets; offsetY is added to the background rows and subtracted when placing the
     * loading label.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Design resolution, set to 800 by 480 in run; when scaled is true each menu scene is drawn at
     * this size into offscreen and then stretched by scaleX and scaleY.
     */
    public static int designWidth;
    public static int designHeight;
    public static float scaleX;
    public static float scaleY;
    public static boolean scaled;
    /**
     * While true the run loop skips updates, repaint and pending actions but keeps its frame
     * timing; action 5 clears it.
     */
    public static boolean paused;
    public static boolean musicOn;
    /**
     * Effect player built once in run from soundFiles; updateGame copies musicOn into its
     * isEnabled on every active frame.
     */
    public static SoundManager audio;
    /**
     * Becomes true only after loadProgress parsed a save file without error.
     */
    public static boolean saveLoaded;
    public static boolean hasExtraPages;
    public static Vector heroList;
    /**
     * Fifteen entries each, one per stage; all three arrays are saved in full with no length
     * prefix, so their length is part of the save layout.
     */
    public static byte[] stageRecords;
    public static byte[] stageStates;
    /**
     * Every item record, 41 on a fresh start; unit itemIds and shop purchases index into it by
     * position.
     */
    public static Vector allItems;
    /**
     * Four per-slot item lists, saved as separate blocks after allItems; purchases in groups 1 to
     * 4 and action 10 append to them.
     */
    public static Vector equippedA;
    public static Vector equippedB;
    public static Vector equippedC;
    public static Vector equippedD;
    public static int[] stageScores;
    public static int shopItem2Count;
    public static int shopItem0Count;
    /**
     * Starting gold for a new game; loadProgress overwrites it and purchase action 8 subtracts
     * GameScreen.goldCost.
     */
    public static int gold;
    public static boolean shopItem1Owned;
    public static int[] extraValues;
    /**
     * Set before a worker thread starts; while loading or releasing is true updateGame runs no
     * scene logic and draw skips scene drawing.
     */
    public static boolean loading;
    /**
     * Reset to 0 whenever startLoadThread starts a load; taskProgress is reset the same way by
     * startTaskThread.
     */
    static int loadProgressCounter;
    public static int taskProgress;
    public static boolean releasing;
    /**
     * Set by onPause and cleared by onResume; draw returns at once while it is true.
     */
    private static boolean appPaused;
    private static long frameEnd;
    private static long secondTimer;
    public static int frameCount;
    /**
     * Fade state: fadeAlpha climbs from 0 towards 255 while fadingOut, moving by fadeStep on each
     * drawn frame.
     */
    public static boolean fadingOut;
    public static boolean fadingIn;
    public static int fadeAlpha;
    /**
     * Action code for runPendingAction; the loop runs it only on a frame where actionPending is
     * true, clearing the flag first.
     */
    public static int pendingAction;
    public static boolean actionPending;
    /**
     * Music player for the current mode; playMusic replaces it, and onResume and action 5 use its
     * player, so it must exist before either runs.
     */
    public SoundManager music;
    /**
     * Tab of the scene 3 screen, copied when that screen is released so the next scene 3 screen
     * opens on the same tab.
     */
    byte menuSelection;
    /**
     * Design-size drawing surface used only when scaled; draw recreates it lazily because scene 16
     * and fadeToScene can dispose it.
     */
    Graphics offscreenGraphics;
    Bitmap2 offscreen;
    /**
     * Menu data; both fields are set together and dropped together when the battle scene is
     * entered, then rebuilt by changeScene for the next non-battle scene.
     */
    public GameContext resourceFile;
    public PropertyTable menuTable;
    public boolean preloadTexts;
    public GameScene battle;
    public GameScreen screen;
    public BattleDialog dialog;
    /**
     * Quarters of the menu background, loaded for scenes 8, 12 and 13 and drawn as a two by two
     * grid; changeScene frees them whenever scene 3, 4, 5 or 14 is entered.
     */
    public Bitmap2[] backgrounds;
    /**
     * Four quarters of one loading picture picked at random; loaded on the first fully dark
     * battle-transition frame and freed as soon as the picture stops showing.
     */
    public Bitmap2[] loadingTiles;
    Bitmap2 loadingLabel;
    public Bitmap2[] logos;
    /**
     * Start of the logo sequence, stamped at the end of run's setup.
     */
    long logoStart;
    /**
     * Latch so one press of back acts once: set when back is acted on, cleared when isBackReleased
     * reports the release.
     */
    boolean backHandled;
    Matrix scaleMatrix;
    /**
     * framesThisSecond counts frames until the one-second timer runs out, then its count becomes
     * fps.
     */
    public int framesThisSecond;
    public int fps;
    String[] soundFiles;
    boolean initialized;
    /**
     * Alpha change per drawn frame: a fade-out from 0 reaches the 255 clamp after 26 frames, about
     * 1.3 seconds at the 50 ms interval.
     */
    int fadeStep;
    /**
     * Frames spent fully dark during a battle transition; once it passes 80, about 4 seconds at 50
     * ms per frame, draw enters the pending scene.
     */
    public int loadingWait;
    /**
     * Cycles 0 to 14, one step per update; the blinking part of the loading label shows on ticks
     * 11 to 14.
     */
    public int blinkTick;
    static {
        frameInterval = 50L;
        level = 0;
        difficulty = 0;
        levelVariant = 0;
        currentScene = -1;
        previousScene = -1;
        nextScene = -1;
        offsetX = 0;
        offsetY = 0;
        designWidth = 0;
        designHeight = 0;
        scaleX = 1.0f;
        scaleY = 1.0f;
        scaled = false;
        paused = false;
        musicOn = true;
        audio = null;
        saveLoaded = false;
        hasExtraPages = false;
        heroList = new Vector<>();
        stageRecords = new byte[15];
        stageStates = new byte[15];
        allItems = new Vector<>();
        equippedA = new Vector<>();
        equippedB = new Vector<>();
        equippedC = new Vector<>();
        equippedD = new Vector<>();
        stageScores = new int[15];
        shopItem2Count = 0;
        shopItem0Count = 0;
        gold = 10000;
        shopItem1Owned = false;
        extraValues = new int[2];
        loading = false;
        loadProgressCounter = 0;
        taskProgress = 0;
        releasing = false;
        appPaused = false;
        frameEnd = 0L;
        // secondTimer starts at one full second so the first fps value is counted over roughly a
        // second.
        secondTimer = 1000L;
        frameCount = 0;
        fadingOut = false;
        fadingIn = false;
        fadeAlpha = 0;
        pendingAction = 0;
        actionPending = false;
    }
    /**
     * Only sets instance defaults; all loading waits for the first pass of run on the game thread.
     */
    public GameCanvas() {
        super();
        this.resourceFile = null;
        this.menuTable = null;
        this.preloadTexts = true;
        this.battle = null;
        this.screen = null;
        this.dialog = null;
        this.backgrounds = new Bitmap2[4];
        this.loadingTiles = new Bitmap2[4];
        this.loadingLabel = null;
        this.logos = new Bitmap2[2];
        this.logoStart = 0L;
        this.backHandled = false;
        this.scaleMatrix = new Matrix();
        this.framesThisSecond = 0;
        this.fps = 0;
        // File names handed, in this order, to the effect player that run creates once.
        this.soundFiles = new String[] { "Attack_dao.mp3", "Attack_qiang.mp3", "dianji.mp3", "shengji.mp3", "Attack_gongjian.mp3", "Attack_huoqiang.mp3", "menu.mp3", "jineng.mp3" };
        this.initialized = false;
        this.fadeStep = 10;
        this.loadingWait = 0;
        this.blinkTick = 0;
    }
    // Loads (enter) or releases the resources of the given scene.
    private void setSceneActive(final int scene, final boolean enter) {
        // A negative scene, such as -1 before the first changeScene, neither loads nor releases
        // anything.
        if (scene >= 0) {
            switch (scene) {
                case 0: {
                    if (enter) {
                        // Logos load only if absent and, on leaving, are disposed only when their
                        // bitmap is not already recycled, so repeated enter or leave calls do no
                        // repeated work.
                        if (this.logos[0] == null) {
                            this.logos[0] = Bitmap2.load("logo_0");
                        }
                        if (this.logos[1] == null) {
                            this.logos[1] = Bitmap2.load("logo_1");
                        }
                        break;
                    }
                    if (this.logos[0] != null && !this.logos[0].getBitmap().isRecycled()) {
                        this.logos[0].dispose();
                    }
                    if (this.logos[1] != null && !this.logos[1].getBitmap().isRecycled()) {
                        this.logos[1].dispose();
                    }
                    break;
                }
                case 3: {
                    if (enter) {
                        // Coming back to scene 3 from battle swaps battle music back to menu
                        // music; other arrivals keep the current track. changeScene has already
                        // updated previousScene before this call.
                        if (GameCanvas.musicOn && GameCanvas.previousScene == 5) {
                            this.playMusic(false);
                        }
                        // An existing screen is kept; a new one opens on the tab remembered in
                        // menuSelection and loads on a worker thread, while loading blocks its
                        // updates and drawing.
                        if (this.screen == null) {
                            this.screen = new GameScreen(1, this, this.menuSelection);
                            startLoadThread(this.screen);
                        }
                        break;
                    }
                    if (this.screen != null) {
                        // Release runs on a worker thread; the selected tab is copied before the
                        // reference is dropped so it carries over to the next scene 3 screen.
                        startTaskThread(this.screen);
                        this.menuSelection = this.screen.selectedTab;
                        this.screen = null;
                    }
                    break;
                }
                case 5: {
                    if (enter) {
                        // The battle starts loading first, then the menu context is torn down and
                        // menuTable released; both fields are always assigned together, so
                        // menuTable is non-null here whenever resourceFile is.
                        this.battle = new GameScene(this);
                        startLoadThread(this.battle);
                        if (this.resourceFile != null) {
                            final GameContext gameCtx = this.resourceFile;
                            gameCtx.animManager.dispose();
                            gameCtx.texts.clearTexts();
                            gameCtx.scripts.dispose();
                            gameCtx.properties.release();
                            this.resourceFile = null;
                            this.menuTable.release();
                            this.menuTable = null;
                        }
                        break;
                    }
                    if (this.battle != null) {
                        startTaskThread(this.battle);
                        this.battle = null;
                    }
                    break;
                }
                case 6: {
                    if (enter) {
                        this.screen = new GameScreen(4, this, 0);
                        startLoadThread(this.screen);
                        break;
                    }
                    if (this.screen != null) {
                        startTaskThread(this.screen);
                        this.screen = null;
                    }
                    break;
                }
                case 8: {
                    if (enter) {
                        if (this.screen == null) {
                            // Backgrounds load before the screen is built so draw finds all four
                            // quarters; arriving from scene 3, 4, 5 or 14 means changeScene freed
                            // them, so they are reloaded here.
                            if (this.backgrounds != null) {
                                for (int k = 0; k < 4; ++k) {
                                    if (this.backgrounds[k] == null) {
                                        this.backgrounds[k] = Bitmap2.load("background0-" + k);
                                    }
                                }
                            }
                            this.screen = new GameScreen(2, this, 0);
                            startLoadThread(this.screen);
                        }
                        break;
                    }
                    if (this.screen != null) {
                        startTaskThread(this.screen);
                        this.screen = null;
                    }
                    break;
                }
                case 10: {
                    if (enter) {
                        this.screen = new GameScreen(3, this, 0);
                        startLoadThread(this.screen);
                        break;
                    }
                    if (this.screen != null) {
                        startTaskThread(this.screen);
                        this.screen = null;
                    }
                    break;
                }
                case 11: {
                    if (enter) {
                        this.screen = new GameScreen(5, this, 0);
                        startLoadThread(this.screen);
                        break;
                    }
                    if (this.screen != null) {
                        startTaskThread(this.screen);
                        this.screen = null;
                    }
                    break;
                }
                case 12: {
                    if (enter) {
                        // Arriving from battle or from scene 16 restores menu music, provided
                        // music is on.
                        if ((GameCanvas.previousScene == 5 || GameCanvas.previousScene == 16) && GameCanvas.musicOn) {
                            this.playMusic(false);
                        }
                        if (this.screen == null) {
                            if (this.backgrounds != null) {
                                for (int j = 0; j < 4; ++j) {
                                    if (this.backgrounds[j] == null) {
                                        this.backgrounds[j] = Bitmap2.load("background0-" + j);
                                    }
                                }
                            }
                            this.screen = new GameScreen(6, this, 0);
                            startLoadThread(this.screen);
                        }
                        break;
                    }
                    if (this.screen != null) {
                        startTaskThread(this.screen);
                        this.screen = null;
                    }
                    break;
                }
                case 13: {
                    if (enter) {
                        if (this.screen == null) {
                            if (this.backgrounds != null) {
                                for (int i = 0; i < 4; ++i) {
                                    if (this.backgrounds[i] == null) {
                                        this.backgrounds[i] = Bitmap2.load("background0-" + i);
                                    }
                                }
                            }
                            this.screen = new GameScreen(7, this, 0);
                            startLoadThread(this.screen);
                        }
                        break;
                    }
                    if (this.screen != null) {
                        startTaskThread(this.screen);
                        this.screen = null;
                    }
                    break;
                }
                case 14: {
                    if (enter) {
                        if (this.screen == null) {
                            this.screen = new GameScreen(8, this, 0);
                            startLoadThread(this.screen);
                        }
                        break;
                    }
                    if (this.screen != null) {
                        startTaskThread(this.screen);
                        this.screen = null;
                    }
                    break;
                }
                case 15: {
                    if (enter) {
                        if (this.screen == null) {
                            this.screen = new GameScreen(9, this, 0);
                            startLoadThread(this.screen);
                        }
                        break;
                    }
                    if (this.screen != null) {
                        startTaskThread(this.screen);
                        this.screen = null;
                    }
                    break;
                }
                case 16: {
                    if (enter) {
                        // Entering scene 16 frees the offscreen bitmap held by
                        // MainMidlet.gameView; draw builds a new design-size one on its next
                        // scaled frame.
                        if (MainMidlet.gameView.offscreen != null && !MainMidlet.gameView.offscreen.getBitmap().isRecycled()) {
                            MainMidlet.gameView.offscreen.dispose();
                            MainMidlet.gameView.offscreen = null;
                        }
                        if (this.dialog == null) {
                            // The dialog is built for BattleDialog.endingId when retryOnDefeat is
                            // set, otherwise for the current level; the battle track starts only
                            // when a new dialog is made.
                            if (BattleDialog.retryOnDefeat) {
                                this.dialog = new BattleDialog(this, BattleDialog.endingId);
                            }
                            else {
                                this.dialog = new BattleDialog(this, GameCanvas.level);
                            }
                            if (GameCanvas.musicOn) {
                                this.playMusic(true);
                            }
                        }
                        break;
                    }
                    if (this.dialog != null) {
                        // Unlike the screens and the battle, the dialog is released on this thread
                        // and does not set releasing.
                        this.dialog.release();
                        this.dialog = null;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    /**
     * Builds a fresh unit list from rows 0 to 11 of table 1 in the menu data, so heroList always
     * grows by exactly 12; a missing row still adds an entry that keeps SaveData's defaults. Only
     * unit 0 starts unlocked. Values stored as bytes keep their low eight bits only, so a table
     * value of 200 becomes -56.
     */
    private static void loadUnitTable(final PropertyTable propertyTable) {
        for (int i = 0; i < 12; ++i) {
            final Item item = propertyTable.getItem(1, i);
            final SaveData saveData = new SaveData();
            if (item != null) {
                saveData.id = (byte)item.getInt(10);
                saveData.level = (byte)item.getInt(0);
                saveData.attack = item.getInt(1);
                saveData.health = item.getInt(3);
                saveData.range = item.getInt(7);
                saveData.cost = item.getInt(14);
                saveData.speed = (byte)item.getInt(2);
                saveData.name = item.getString(15);
                saveData.growth = (byte)item.getInt(13);
                if (i == 0) {
                    saveData.unlocked = true;
                }
            }
            GameCanvas.heroList.add(saveData);
        }
    }
    /**
     * Sets releasing and resets taskProgress before the thread starts, so the very next frame
     * already treats the scene as busy; ReleaseTask is handed the callback on the new thread.
     */
    private static void startTaskThread(final ReleaseCallback runnable) {
        GameCanvas.releasing = true;
        GameCanvas.taskProgress = 0;
        new Thread(new ReleaseTask(runnable)).start();
    }
    /**
     * Same pattern for loading: the flag is raised before the thread exists, so no frame can
     * update or draw a half-loaded scene.
     */
    private static void startLoadThread(final LoadCallback runnable) {
        GameCanvas.loading = true;
        GameCanvas.loadProgressCounter = 0;
        new Thread(new LoadTask(runnable)).start();
    }
    /**
     * After a load name and growth come from the table, since neither is saved. Row i must
     * exist for every saved unit.
     */
    private static void refreshUnitLevels(final PropertyTable propertyTable) {
        // Only name and growth are overwritten; level, stats and experience keep their saved
        // values, and the loop covers the saved unit count rather than a fixed 12.
        for (int i = 0; i < GameCanvas.heroList.size(); ++i) {
            final Item item = propertyTable.getItem(1, i);
            ((SaveData)GameCanvas.heroList.elementAt(i)).name = item.getString(15);
            ((SaveData)GameCanvas.heroList.elementAt(i)).growth = (byte)item.getInt(13);
        }
    }
    // Starts a fade-out towards the given scene.
    public static void fadeToScene(final int scene) {
        // Leaving scene 16 for battle frees MainMidlet.gameView's offscreen bitmap before the fade
        // begins.
        if (scene == 5 && GameCanvas.currentScene == 16 && MainMidlet.gameView.offscreen != null && !MainMidlet.gameView.offscreen.getBitmap().isRecycled()) {
            MainMidlet.gameView.offscreen.dispose();
            MainMidlet.gameView.offscreen = null;
        }
        // Restarting at alpha 0 means a call during a fade begins a new fade, and nextScene keeps
        // only the last requested target.
        GameCanvas.fadingOut = true;
        GameCanvas.fadeAlpha = 0;
        GameCanvas.nextScene = scene;
    }
    /**
     * Switches immediately, without fading. It is called from draw at the end of a fade, from the
     * logo timer, from action 4 and from run's first call with scene 0.
     */
    private void changeScene(final int scene) {
        int i = 0;
        // Asking for the current scene does nothing, so scene objects are never rebuilt in place.
        if (scene != GameCanvas.currentScene) {
            // The old scene is released before previousScene changes, so enter cases that test
            // previousScene, such as 3 and 12, see the scene just left.
            this.setSceneActive(GameCanvas.currentScene, false);
            GameCanvas.previousScene = GameCanvas.currentScene;
            GameCanvas.currentScene = scene;
            // Entering 3, 4, 5 or 14 frees the background quarters; every slot is nulled even when
            // already recycled, so the next 8, 12 or 13 entry loads them again.
            if ((scene == 3 || GameCanvas.currentScene == 14 || GameCanvas.currentScene == 4 || GameCanvas.currentScene == 5) && this.backgrounds != null) {
                for (; i < 4; ++i) {
                    if (this.backgrounds[i] != null && !this.backgrounds[i].getBitmap().isRecycled()) {
                        this.backgrounds[i].getBitmap().recycle();
                        this.backgrounds[i].dispose();
                    }
                    this.backgrounds[i] = null;
                }
            }
            // Menu data is recreated for any non-battle scene that lacks it, before that scene's
            // enter step; after a battle, for example on 5 to 12, this rebuilds it.
            if (scene != 5 && this.resourceFile == null) {
                this.resourceFile = new GameContext("menu.bin", this.preloadTexts);
                this.menuTable = new PropertyTable(this.resourceFile);
            }
            this.setSceneActive(scene, true);
            // Requests a collection after large bitmaps were dropped.
            System.gc();
            // Drops touches recorded in the old scene so the new scene does not handle them.
            if (pressHistory != null && pressHistory.size() > 0) {
                pressHistory.removeAllElements();
            }
        }
    }
    /**
     * Serializes all progress into one byte array, then writes it to storage under the name
     * loadProgress passes to SaveStore.read. Order: 15 stage-record bytes; unit count and units;
     * item count and items; four equipped-list blocks; 15 stage-state bytes; 15 score ints;
     * shopItem2Count, shopItem0Count, gold, shopItem1Owned, both extraValues, bonusFlag.
     * loadProgress reads in exactly this order, so any change has to be made in both.
     */
    public static void saveProgress() {
        byte[] byteArray = null;
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // No count precedes these bytes; the reader assumes the fixed length of 15.
            for (int i = 0; i < GameCanvas.stageRecords.length; ++i) {
                dataOutputStream.writeByte(GameCanvas.stageRecords[i]);
            }
            dataOutputStream.writeInt(GameCanvas.heroList.size());
            // Each unit record is two booleans, then seven bytes, five ints and one byte: 28 bytes
            // plus whatever ResourceLoader uses per boolean. name and growth are not stored;
            // refreshUnitLevels restores name from the table after loading.
            for (int j = 0; j < GameCanvas.heroList.size(); ++j) {
                final SaveData saveData = (SaveData)GameCanvas.heroList.elementAt(j);
                ResourceLoader.writeBoolean(saveData.unlocked, dataOutputStream);
                ResourceLoader.writeBoolean(saveData.inDeck, dataOutputStream);
                dataOutputStream.writeByte(saveData.level);
                dataOutputStream.writeByte(saveData.id);
                dataOutputStream.writeByte(saveData.slot);
                dataOutputStream.writeByte(saveData.itemIds[0]);
                dataOutputStream.writeByte(saveData.itemIds[1]);
                dataOutputStream.writeByte(saveData.itemIds[2]);
                dataOutputStream.writeByte(saveData.itemIds[3]);
                dataOutputStream.writeInt(saveData.attack);
                dataOutputStream.writeInt(saveData.range);
                dataOutputStream.writeInt(saveData.health);
                dataOutputStream.writeInt(saveData.experience);
                dataOutputStream.writeInt(saveData.cost);
                dataOutputStream.writeByte(saveData.speed);
            }
            // An allItems entry holds 22 fixed bytes plus the owned boolean and two strings;
            // writeUTF prefixes each string with a two-byte length, so a three-letter ASCII title
            // costs 5 bytes.
            dataOutputStream.writeInt(GameCanvas.allItems.size());
            // allItems entries carry the owned flag between description and slot, and the charm,
            // training and aura bytes after requiredLevel. The slot list entries below leave them
            // out: only their slot and iconId are read, the battle reads allItems.
            for (int k = 0; k < GameCanvas.allItems.size(); ++k) {
                final StageData stageData = (StageData)GameCanvas.allItems.elementAt(k);
                dataOutputStream.writeShort(stageData.itemId);
                dataOutputStream.writeByte(stageData.category);
                dataOutputStream.writeInt(stageData.price);
                dataOutputStream.writeByte(stageData.attackBonus);
                dataOutputStream.writeByte(stageData.defenseBonus);
                dataOutputStream.writeByte(stageData.speedBonus);
                dataOutputStream.writeByte(stageData.rangeBonus);
                dataOutputStream.writeByte(stageData.critBonus);
                dataOutputStream.writeByte(stageData.iconId);
                dataOutputStream.writeByte(stageData.requiredLevel);
                dataOutputStream.writeByte(stageData.charm);
                dataOutputStream.writeByte(stageData.training);
                dataOutputStream.writeByte(stageData.auraId);
                dataOutputStream.writeUTF(stageData.title);
                dataOutputStream.writeUTF(stageData.description);
                ResourceLoader.writeBoolean(stageData.owned, dataOutputStream);
                dataOutputStream.writeByte(stageData.slot);
                dataOutputStream.writeInt(stageData.value);
            }
            // Equipped entries hold 19 fixed bytes plus two strings: the allItems layout without
            // charm, training, auraId and owned.
            dataOutputStream.writeInt(GameCanvas.equippedA.size());
            for (int l = 0; l < GameCanvas.equippedA.size(); ++l) {
                final StageData stageData = (StageData)GameCanvas.equippedA.elementAt(l);
                dataOutputStream.writeShort(stageData.itemId);
                dataOutputStream.writeByte(stageData.category);
                dataOutputStream.writeInt(stageData.price);
                dataOutputStream.writeByte(stageData.attackBonus);
                dataOutputStream.writeByte(stageData.defenseBonus);
                dataOutputStream.writeByte(stageData.speedBonus);
                dataOutputStream.writeByte(stageData.rangeBonus);
                dataOutputStream.writeByte(stageData.critBonus);
                dataOutputStream.writeByte(stageData.iconId);
                dataOutputStream.writeByte(stageData.requiredLevel);
                dataOutputStream.writeUTF(stageData.title);
                dataOutputStream.writeUTF(stageData.description);
                dataOutputStream.writeByte(stageData.slot);
                dataOutputStream.writeInt(stageData.value);
            }
            dataOutputStream.writeInt(GameCanvas.equippedB.size());
            for (int n = 0; n < GameCanvas.equippedB.size(); ++n) {
                final StageData stageData = (StageData)GameCanvas.equippedB.elementAt(n);
                dataOutputStream.writeShort(stageData.itemId);
                dataOutputStream.writeByte(stageData.category);
                dataOutputStream.writeInt(stageData.price);
                dataOutputStream.writeByte(stageData.attackBonus);
                dataOutputStream.writeByte(stageData.defenseBonus);
                dataOutputStream.writeByte(stageData.speedBonus);
                dataOutputStream.writeByte(stageData.rangeBonus);
                dataOutputStream.writeByte(stageData.critBonus);
                dataOutputStream.writeByte(stageData.iconId);
                dataOutputStream.writeByte(stageData.requiredLevel);
                dataOutputStream.writeUTF(stageData.title);
                dataOutputStream.writeUTF(stageData.description);
                dataOutputStream.writeByte(stageData.slot);
                dataOutputStream.writeInt(stageData.value);
            }
            dataOutputStream.writeInt(GameCanvas.equippedC.size());
            for (int i = 0; i < GameCanvas.equippedC.size(); ++i) {
                final StageData stageData = (StageData)GameCanvas.equippedC.elementAt(i);
                dataOutputStream.writeShort(stageData.itemId);
                dataOutputStream.writeByte(stageData.category);
                dataOutputStream.writeInt(stageData.price);
                dataOutputStream.writeByte(stageData.attackBonus);
                dataOutputStream.writeByte(stageData.defenseBonus);
                dataOutputStream.writeByte(stageData.speedBonus);
                dataOutputStream.writeByte(stageData.rangeBonus);
                dataOutputStream.writeByte(stageData.critBonus);
                dataOutputStream.writeByte(stageData.iconId);
                dataOutputStream.writeByte(stageData.requiredLevel);
                dataOutputStream.writeUTF(stageData.title);
                dataOutputStream.writeUTF(stageData.description);
                dataOutputStream.writeByte(stageData.slot);
                dataOutputStream.writeInt(stageData.value);
            }
            dataOutputStream.writeInt(GameCanvas.equippedD.size());
            for (int i = 0; i < GameCanvas.equippedD.size(); ++i) {
                final StageData stageData = (StageData)GameCanvas.equippedD.elementAt(i);
                dataOutputStream.writeShort(stageData.itemId);
                dataOutputStream.writeByte(stageData.category);
                dataOutputStream.writeInt(stageData.price);
                dataOutputStream.writeByte(stageData.attackBonus);
                dataOutputStream.writeByte(stageData.defenseBonus);
                dataOutputStream.writeByte(stageData.speedBonus);
                dataOutputStream.writeByte(stageData.rangeBonus);
                dataOutputStream.writeByte(stageData.critBonus);
                dataOutputStream.writeByte(stageData.iconId);
                dataOutputStream.writeByte(stageData.requiredLevel);
                dataOutputStream.writeUTF(stageData.title);
                dataOutputStream.writeUTF(stageData.description);
                dataOutputStream.writeByte(stageData.slot);
                dataOutputStream.writeInt(stageData.value);
            }
            for (int i = 0; i < GameCanvas.stageStates.length; ++i) {
                dataOutputStream.writeByte(GameCanvas.stageStates[i]);
            }
            for (int i = 0; i < GameCanvas.stageScores.length; ++i) {
                dataOutputStream.writeInt(GameCanvas.stageScores[i]);
            }
            // shopItem2Count comes before shopItem0Count; the reader keeps the same order.
            dataOutputStream.writeInt(GameCanvas.shopItem2Count);
            dataOutputStream.writeInt(GameCanvas.shopItem0Count);
            dataOutputStream.writeInt(GameCanvas.gold);
            ResourceLoader.writeBoolean(GameCanvas.shopItem1Owned, dataOutputStream);
            dataOutputStream.writeInt(GameCanvas.extraValues[0]);
            dataOutputStream.writeInt(GameCanvas.extraValues[1]);
            ResourceLoader.writeBoolean(GameCanvas.bonusFlag, dataOutputStream);
            // DataOutputStream writes straight into the byte buffer without buffering of its own,
            // so the array is complete even before close.
            byteArray = byteArrayOutputStream.toByteArray();
            dataOutputStream.close();
            byteArrayOutputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        if (byteArray != null && byteArray != null && byteArray.length != 0) {
            try {
                // The file is opened only after the whole array exists, so a failure during
                // serializing never touches the stored save.
                final FileOutputStream fileOutputStream = AFAPP.getInstance().openFileOutput("Sengoku", 0);
                if (fileOutputStream != null) {
                    fileOutputStream.write(byteArray);
                    fileOutputStream.close();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * Runs one frame of input and logic. Back handling and scene updates happen only outside
     * fades, and scene logic also waits for any worker thread to finish.
     */
    private void updateGame() {
        // Key state is refreshed first so the back checks below see this frame's input.
        this.updateKeys();
        ++this.blinkTick;
        if (this.blinkTick >= 15) {
            this.blinkTick = 0;
        }
        if (!GameCanvas.fadingOut && !GameCanvas.fadingIn) {
            if (this.isBackPressed()) {
                // A held back key acts once; returning here also skips this frame's scene update.
                if (this.backHandled) {
                    return;
                }
                this.backHandled = true;
                switch (GameCanvas.currentScene) {
                    case 3: {
                        MainMidlet.showMessage(1);
                        break;
                    }
                    case 5: {
                        // With the minimap open, back only closes it and the frame's update is
                        // skipped.
                        if (GameScene.minimapOpen) {
                            GameScene.minimapOpen = false;
                            return;
                        }
                        // During victory, defeat or the tutorial, back is ignored and the frame
                        // returns without updating.
                        if (!GameScene.victory && !this.battle.defeatFlag && !GameScene.tutorialMode) {
                            // The first press opens the shop and pauses the battle, cancels any
                            // drag or selection, and marks the input consumed so the touch is not
                            // reused.
                            if (!GameScene.shopOpen) {
                                this.battle.dragging = false;
                                this.battle.selectionActive = false;
                                this.battle.inputConsumed = true;
                                GameScene.shopOpen = true;
                                GameScene.paused = true;
                                if (this.battle.shopPanel != null) {
                                    this.battle.shopPanel.setSequence(0);
                                }
                                break;
                            }
                            // With the shop open, back first closes an active tutorial overlay and
                            // frees its help resources; a later press closes the shop and
                            // unpauses.
                            if (this.battle.tutorialActive) {
                                this.battle.tutorialActive = false;
                                this.battle.shopPanel.setSequence(0);
                                this.battle.releaseHelpResources();
                                break;
                            }
                            GameScene.shopOpen = false;
                            GameScene.paused = false;
                            break;
                        }
                        return;
                    }
                    // These scenes go back to scene 3.
                    case 6:
                    case 8:
                    case 11:
                    case 12: {
                        fadeToScene(3);
                        break;
                    }
                    case 13: {
                        // Copies the deck choice into the units: a slot whose state [i][1] is 1
                        // marks unit i as in the deck, and its slot becomes the last index k whose
                        // occupant equals the unit's id. heroList needs at least slotStates.length
                        // entries; unmarked units keep their previous inDeck.
                        for (int i = 0; i < this.screen.slotStates.length; ++i) {
                            final SaveData saveData = (SaveData)GameCanvas.heroList.elementAt(i);
                            if (this.screen.slotStates[i][1] == 1) {
                                saveData.inDeck = true;
                                for (int k = 0; k < this.screen.slotOccupants.length; ++k) {
                                    if (this.screen.slotOccupants[k] == saveData.id) {
                                        saveData.slot = (byte)k;
                                    }
                                }
                            }
                        }
                        fadeToScene(12);
                        break;
                    }
                    case 14: {
                        // Progress is saved before going back to scene 13.
                        saveProgress();
                        fadeToScene(13);
                        break;
                    }
                    case 15: {
                        // Scene 15 returns to 13 when opened from there, otherwise to scene 3.
                        if (GameCanvas.previousScene == 13) {
                            fadeToScene(13);
                            break;
                        }
                        fadeToScene(3);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            // Checked even after back was handled above, so the latch clears on the frame the key
            // is let go.
            if (this.isBackReleased()) {
                this.backHandled = false;
            }
            if (!GameCanvas.loading && !GameCanvas.releasing) {
                this.recordEvents = true;
                // Effects follow the music switch, refreshed on every active frame.
                GameCanvas.audio.isEnabled = GameCanvas.musicOn;
                switch (GameCanvas.currentScene) {
                    case 3:
                    case 6:
                    case 8:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15: {
                        // Screen scenes share one update path; a null screen is skipped, as
                        // happens right after a release.
                        if (this.screen != null) {
                            this.screen.update();
                        }
                        break;
                    }
                    case 5: {
                        if (this.battle != null) {
                            this.battle.update();
                        }
                        break;
                    }
                    case 16: {
                        if (this.dialog != null) {
                            this.dialog.update();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
    /**
     * Runs the action in pendingAction once, on the game thread, after updateGame. Codes 1 and 6
     * both request quit. Codes 3 and 7 need battle to be set. Code 4 switches to scene 10 at once,
     * without the fade that fadeToScene uses.
     */
    private void runPendingAction() {
        switch (GameCanvas.pendingAction) {
            case 1: {
                MainMidlet.quitRequested = true;
                break;
            }
            case 2: {
                fadeToScene(12);
                break;
            }
            case 3: {
                this.battle.resetBattle();
                break;
            }
            case 4: {
                this.changeScene(10);
                break;
            }
            case 5: {
                // Resumes after a pause: the loop runs updates again from the next frame, and
                // music restarts only when it is on and not already playing.
                GameCanvas.paused = false;
                if (GameCanvas.musicOn && !this.music.musicPlayer.isPlaying()) {
                    this.music.musicPlayer.start();
                }
                System.out.println("MainCanvas.Execution(  \u91cd\u65b0\u5f00\u59cb\u6e38\u620f )");
                break;
            }
            case 6: {
                MainMidlet.quitRequested = true;
                break;
            }
            case 7: {
                this.battle.resetBattle();
                // Action 7 also closes the shop and unpauses the battle, which action 3 leaves as
                // they are.
                GameScene.paused = false;
                GameScene.shopOpen = false;
                break;
            }
            case 8: {
                // Gold is deducted before the item is granted, and the purchase is saved at the
                // end whether or not a screen exists.
                GameCanvas.gold -= GameScreen.goldCost;
                if (this.screen != null) {
                    if (this.screen.costGroup == 0) {
                        // Units are sold from heroList index 3 on: selectedCost 2 unlocks unit 5
                        // and marks towerLocked[2] for the screen.
                        final int unitIndex = this.screen.selectedCost + 3;
                        final SaveData saveData = (SaveData)GameCanvas.heroList.elementAt(unitIndex);
                        this.screen.towerLocked[this.screen.selectedCost] = true;
                        saveData.unlocked = true;
                    }
                    else if (this.screen.costGroup == 1) {
                        // allItems is laid out as blocks for group 1, then 4, then 3, then 2, with
                        // costCounts giving each block's size; group 1 indexes directly by
                        // selectedCost.
                        final int itemIndex = this.screen.selectedCost;
                        final StageData stageData = (StageData)GameCanvas.allItems.elementAt(itemIndex);
                        stageData.owned = true;
                        this.screen.itemLocked[itemIndex] = true;
                        GameCanvas.equippedA.add(stageData);
                    }
                    else if (this.screen.costGroup == 2) {
                        // Group 2 skips the group 1, 4 and 3 blocks: with costCounts[1]=5, [4]=4,
                        // [3]=6 and selectedCost 2, itemIndex is 2+5+4+6 = 17.
                        final int index = this.screen.selectedCost + this.screen.costCounts[1] + this.screen.costCounts[4];
                        final int itemIndex = this.screen.costCounts[3] + index;
                        final StageData stageData = (StageData)GameCanvas.allItems.elementAt(itemIndex);
                        stageData.owned = true;
                        this.screen.itemLocked[itemIndex] = true;
                        GameCanvas.equippedB.add(stageData);
                    }
                    else if (this.screen.costGroup == 3) {
                        // Group 3 skips the group 1 and 4 blocks: with the same counts,
                        // selectedCost 0 gives 0+5+4 = 9.
                        final int index = this.screen.selectedCost + this.screen.costCounts[1];
                        final int itemIndex = this.screen.costCounts[4] + index;
                        final StageData stageData = (StageData)GameCanvas.allItems.elementAt(itemIndex);
                        stageData.owned = true;
                        this.screen.itemLocked[itemIndex] = true;
                        GameCanvas.equippedC.add(stageData);
                    }
                    else if (this.screen.costGroup == 4) {
                        // Group 4 skips only the group 1 block: selectedCost 1 gives 1+5 = 6.
                        final int index = this.screen.selectedCost;
                        final int itemIndex = this.screen.costCounts[1] + index;
                        final StageData stageData = (StageData)GameCanvas.allItems.elementAt(itemIndex);
                        stageData.owned = true;
                        this.screen.itemLocked[itemIndex] = true;
                        GameCanvas.equippedD.add(stageData);
                    }
                    else if (this.screen.costGroup == 5) {
                        // Group 5 has three shop entries: 0 and 2 raise counters, while 1 is a
                        // one-time flag that also locks screen entry 39.
                        if (this.screen.selectedCost == 0) {
                            ++GameCanvas.shopItem0Count;
                        }
                        else if (this.screen.selectedCost == 1) {
                            GameCanvas.shopItem1Owned = true;
                            this.screen.itemLocked[39] = true;
                        }
                        else if (this.screen.selectedCost == 2) {
                            ++GameCanvas.shopItem2Count;
                        }
                    }
                }
                // Clears the purchase request and saves at once, so the gold change is never left
                // unsaved.
                GameScreen.purchasePending = false;
                saveProgress();
                break;
            }
            case 9: {
                // Turns on tutorial mode before fading to scene 16.
                GameScene.tutorialMode = true;
                fadeToScene(16);
                break;
            }
            case 10: {
                // Rebuilds every unit: each itemId of 0 or more is linked back to its allItems
                // entry and appended to the equipped list for its slot, while a negative id means
                // an empty slot. Stats are then reset from row i of menuTable, so menu data must
                // be loaded, and only unit 0 stays in the deck.
                for (int i = 0; i < GameCanvas.heroList.size(); ++i) {
                    final SaveData saveData = (SaveData)GameCanvas.heroList.elementAt(i);
                    for (int k = 0; k < saveData.itemIds.length; ++k) {
                        if (saveData.itemIds[k] >= 0) {
                            saveData.items[k] = (StageData)GameCanvas.allItems.elementAt(saveData.itemIds[k]);
                            if (k == 0) {
                                GameCanvas.equippedA.add(saveData.items[k]);
                            }
                            else if (k == 1) {
                                GameCanvas.equippedB.add(saveData.items[k]);
                            }
                            else if (k == 2) {
                                GameCanvas.equippedC.add(saveData.items[k]);
                            }
                            else if (k == 3) {
                                GameCanvas.equippedD.add(saveData.items[k]);
                            }
                        }
                    }
                    final Item item = this.menuTable.getItem(1, i);
                    saveData.id = (byte)item.getInt(10);
                    saveData.level = (byte)item.getInt(0);
                    saveData.attack = item.getInt(1);
                    saveData.health = item.getInt(3);
                    saveData.range = item.getInt(7);
                    saveData.cost = item.getInt(14);
                    saveData.speed = (byte)item.getInt(2);
                    saveData.name = item.getString(15);
                    saveData.growth = (byte)item.getInt(13);
                    saveData.inDeck = false;
                    if (i == 0) {
                        saveData.inDeck = true;
                    }
                }
                // Every stage returns to state 1 with score 0; stageRecords itself is untouched
                // and only supplies the loop length.
                for (int l = 0; l < GameCanvas.stageRecords.length; ++l) {
                    GameCanvas.stageStates[l] = 1;
                    GameCanvas.stageScores[l] = 0;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    /**
     * Returns true only when a save file exists and parses fully; with no file it returns false
     * and leaves saveLoaded as it was. Records are appended to the shared lists in saveProgress's
     * order, so those lists must be empty on entry to avoid duplicates.
     */
    private static boolean loadProgress() {
        boolean ok = true;
        boolean loaded = false;
        final byte[] read = SaveStore.read("Sengoku");
        if (read != null) {
            try {
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(read);
                final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                for (int i = 0; i < GameCanvas.stageRecords.length; ++i) {
                    GameCanvas.stageRecords[i] = dataInputStream.readByte();
                }
                // Counts come from the file, so a count larger than the data runs into
                // end-of-stream, and the catch treats that like any other failure.
                final int unitCount = dataInputStream.readInt();
                for (int j = 0; j < unitCount; ++j) {
                    final SaveData saveData = new SaveData();
                    // Each record joins its list before its fields are read, so a failure part-way
                    // leaves a partial entry until the catch clears the lists.
                    GameCanvas.heroList.add(saveData);
                    saveData.unlocked = ResourceLoader.readBoolean(dataInputStream);
                    saveData.inDeck = ResourceLoader.readBoolean(dataInputStream);
                    saveData.level = dataInputStream.readByte();
                    saveData.id = dataInputStream.readByte();
                    saveData.slot = dataInputStream.readByte();
                    saveData.itemIds[0] = dataInputStream.readByte();
                    saveData.itemIds[1] = dataInputStream.readByte();
                    saveData.itemIds[2] = dataInputStream.readByte();
                    saveData.itemIds[3] = dataInputStream.readByte();
                    saveData.attack = dataInputStream.readInt();
                    saveData.range = dataInputStream.readInt();
                    saveData.health = dataInputStream.readInt();
                    saveData.experience = dataInputStream.readInt();
                    saveData.cost = dataInputStream.readInt();
                    saveData.speed = dataInputStream.readByte();
                }
                final int itemCount = dataInputStream.readInt();
                for (int k = 0; k < itemCount; ++k) {
                    final StageData stageData = new StageData();
                    GameCanvas.allItems.add(stageData);
                    stageData.itemId = dataInputStream.readShort();
                    stageData.category = dataInputStream.readByte();
                    stageData.price = dataInputStream.readInt();
                    stageData.attackBonus = dataInputStream.readByte();
                    stageData.defenseBonus = dataInputStream.readByte();
                    stageData.speedBonus = dataInputStream.readByte();
                    stageData.rangeBonus = dataInputStream.readByte();
                    stageData.critBonus = dataInputStream.readByte();
                    stageData.iconId = dataInputStream.readByte();
                    stageData.requiredLevel = dataInputStream.readByte();
                    stageData.charm = dataInputStream.readByte();
                    stageData.training = dataInputStream.readByte();
                    stageData.auraId = dataInputStream.readByte();
                    // Strings are read through ResourceLoader.readString, which has to consume
                    // exactly what writeUTF produced.
                    stageData.title = ResourceLoader.readString(dataInputStream);
                    stageData.description = ResourceLoader.readString(dataInputStream);
                    stageData.owned = ResourceLoader.readBoolean(dataInputStream);
                    stageData.slot = dataInputStream.readByte();
                    stageData.value = dataInputStream.readInt();
                }
                final int slot0Count = dataInputStream.readInt();
                for (int l = 0; l < slot0Count; ++l) {
                    final StageData stageData = new StageData();
                    GameCanvas.equippedA.add(stageData);
                    stageData.itemId = dataInputStream.readShort();
                    stageData.category = dataInputStream.readByte();
                    stageData.price = dataInputStream.readInt();
                    stageData.attackBonus = dataInputStream.readByte();
                    stageData.defenseBonus = dataInputStream.readByte();
                    stageData.speedBonus = dataInputStream.readByte();
                    stageData.rangeBonus = dataInputStream.readByte();
                    stageData.critBonus = dataInputStream.readByte();
                    stageData.iconId = dataInputStream.readByte();
                    stageData.requiredLevel = dataInputStream.readByte();
                    stageData.title = ResourceLoader.readString(dataInputStream);
                    stageData.description = ResourceLoader.readString(dataInputStream);
                    stageData.slot = dataInputStream.readByte();
                    stageData.value = dataInputStream.readInt();
                }
                final int slot1Count = dataInputStream.readInt();
                for (int n = 0; n < slot1Count; ++n) {
                    final StageData stageData = new StageData();
                    GameCanvas.equippedB.add(stageData);
                    stageData.itemId = dataInputStream.readShort();
                    stageData.category = dataInputStream.readByte();
                    stageData.price = dataInputStream.readInt();
                    stageData.attackBonus = dataInputStream.readByte();
                    stageData.defenseBonus = dataInputStream.readByte();
                    stageData.speedBonus = dataInputStream.readByte();
                    stageData.rangeBonus = dataInputStream.readByte();
                    stageData.critBonus = dataInputStream.readByte();
                    stageData.iconId = dataInputStream.readByte();
                    stageData.requiredLevel = dataInputStream.readByte();
                    stageData.title = ResourceLoader.readString(dataInputStream);
                    stageData.description = ResourceLoader.readString(dataInputStream);
                    stageData.slot = dataInputStream.readByte();
                    stageData.value = dataInputStream.readInt();
                }
                final int slot2Count = dataInputStream.readInt();
                for (int i = 0; i < slot2Count; ++i) {
                    final StageData stageData = new StageData();
                    GameCanvas.equippedC.add(stageData);
                    stageData.itemId = dataInputStream.readShort();
                    stageData.category = dataInputStream.readByte();
                    stageData.price = dataInputStream.readInt();
                    stageData.attackBonus = dataInputStream.readByte();
                    stageData.defenseBonus = dataInputStream.readByte();
                    stageData.speedBonus = dataInputStream.readByte();
                    stageData.rangeBonus = dataInputStream.readByte();
                    stageData.critBonus = dataInputStream.readByte();
                    stageData.iconId = dataInputStream.readByte();
                    stageData.requiredLevel = dataInputStream.readByte();
                    stageData.title = ResourceLoader.readString(dataInputStream);
                    stageData.description = ResourceLoader.readString(dataInputStream);
                    stageData.slot = dataInputStream.readByte();
                    stageData.value = dataInputStream.readInt();
                }
                final int slot3Count = dataInputStream.readInt();
                for (int i = 0; i < slot3Count; ++i) {
                    final StageData stageData = new StageData();
                    GameCanvas.equippedD.add(stageData);
                    stageData.itemId = dataInputStream.readShort();
                    stageData.category = dataInputStream.readByte();
                    stageData.price = dataInputStream.readInt();
                    stageData.attackBonus = dataInputStream.readByte();
                    stageData.defenseBonus = dataInputStream.readByte();
                    stageData.speedBonus = dataInputStream.readByte();
                    stageData.rangeBonus = dataInputStream.readByte();
                    stageData.critBonus = dataInputStream.readByte();
                    stageData.iconId = dataInputStream.readByte();
                    stageData.requiredLevel = dataInputStream.readByte();
                    stageData.title = ResourceLoader.readString(dataInputStream);
                    stageData.description = ResourceLoader.readString(dataInputStream);
                    stageData.slot = dataInputStream.readByte();
                    stageData.value = dataInputStream.readInt();
                }
                for (int i = 0; i < GameCanvas.stageStates.length; ++i) {
                    GameCanvas.stageStates[i] = dataInputStream.readByte();
                }
                for (int i = 0; i < GameCanvas.stageScores.length; ++i) {
                    GameCanvas.stageScores[i] = dataInputStream.readInt();
                }
                // The trailing counters, gold and flags come in the order saveProgress wrote them;
                // bytes after bonusFlag are never read.
                GameCanvas.shopItem2Count = dataInputStream.readInt();
                GameCanvas.shopItem0Count = dataInputStream.readInt();
                GameCanvas.gold = dataInputStream.readInt();
                GameCanvas.shopItem1Owned = ResourceLoader.readBoolean(dataInputStream);
                GameCanvas.extraValues[0] = dataInputStream.readInt();
                GameCanvas.extraValues[1] = dataInputStream.readInt();
                GameCanvas.bonusFlag = ResourceLoader.readBoolean(dataInputStream);
                dataInputStream.close();
                byteArrayInputStream.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
                ok = false;
                // Only the six lists are cleared; arrays and scalars keep whatever was read before
                // the failure. run then rebuilds units and items by appending, which needs these
                // lists empty.
                GameCanvas.heroList.clear();
                GameCanvas.allItems.clear();
                GameCanvas.equippedA.clear();
                GameCanvas.equippedB.clear();
                GameCanvas.equippedC.clear();
                GameCanvas.equippedD.clear();
            }
            // saveLoaded is updated only when a file was found.
            GameCanvas.saveLoaded = ok;
            loaded = ok;
        }
        return loaded;
    }
    /**
     * Fills allItems with 41 records built from indexes 0 to 40 for a new game; it appends, so run
     * calls it only when loadProgress returned false.
     */
    private static void initItems() {
        for (int i = 0; i < 41; ++i) {
            final StageData stageData = new StageData(i);
            GameCanvas.allItems.add(stageData);
        }
    }
    /**
     * No per-step work is done for release steps.
     */
    @Override
    public final void onReleaseStep(final int step) {
    }
    /**
     * Paints one frame: the current scene when no worker is running, then any fade overlay or
     * battle loading picture on top. It also advances the fade and, at full black, calls
     * changeScene, so scene switches that follow a fade happen while drawing.
     */
    @Override
    protected final void draw(final Graphics graphics) {
        // Nothing is drawn and fades do not advance while quitting or while the platform has
        // paused the app.
        if (MainMidlet.quitRequested || GameCanvas.appPaused) {
            return;
        }
        if (!GameCanvas.loading && !GameCanvas.releasing) {
            switch (GameCanvas.currentScene) {
                case 0: {
                    // Each logo is shown for three seconds before the main menu opens.
                    Graphics.fillRect(graphics, 0, 0, screenWidth, screenHeight, -1);
                    if (System.currentTimeMillis() - this.logoStart < 3000L) {
                        Graphics.drawImage(graphics, this.logos[0], screenWidth / 2 - this.logos[0].getWidth() / 2, screenHeight / 2 - this.logos[0].getHeight() / 2, 0);
                        break;
                    }
                    // Logo 1 shows from 3000 ms to under 6000 ms. From 6000 ms on, the menu opens.
                    if (System.currentTimeMillis() - this.logoStart >= 6000L) {
                        // The logo scene hands over without a fade, forcing music on with the menu
                        // track.
                        this.changeScene(3);
                        GameCanvas.musicOn = true;
                        this.playMusic(false);
                        break;
                    }
                    Graphics.drawImage(graphics, this.logos[1], screenWidth / 2 - this.logos[1].getWidth() / 2, screenHeight / 2 - this.logos[1].getHeight() / 2, 0);
                    break;
                }
                case 8:
                case 12:
                case 13: {
                    // The four quarters tile the design area two by two: with 400 by 240 quarters
                    // they sit at (0,0), (400,0), (0,240) and (400,240). The right column's x
                    // comes from the quarter widths, so the quarters must share one size.
                    Graphics.fillRect(graphics, 0, 0, screenWidth, screenHeight, -16777216);
                    if (this.screen == null) {
                        break;
                    }
                    // Unscaled screens draw directly in device pixels.
                    if (!GameCanvas.scaled) {
                        if (this.backgrounds != null) {
                            Graphics.drawImage(graphics, this.backgrounds[0], 0, GameCanvas.offsetY + 0, 0);
                            Graphics.drawImage(graphics, this.backgrounds[1], this.backgrounds[1].getWidth(), GameCanvas.offsetY + 0, 0);
                            Graphics.drawImage(graphics, this.backgrounds[2], 0, GameCanvas.offsetY + this.backgrounds[2].getHeight(), 0);
                            Graphics.drawImage(graphics, this.backgrounds[3], this.backgrounds[2].getWidth(), GameCanvas.offsetY + this.backgrounds[2].getHeight(), 0);
                        }
                        this.screen.draw(graphics);
                        break;
                    }
                    // Scaled screens draw at 800 by 480 into offscreen, then stretch it: on a 1280
                    // by 720 screen the matrix scales by 1.6 and 1.5.
                    if (this.offscreen == null) {
                        this.offscreen = Bitmap2.create(GameCanvas.designWidth, GameCanvas.designHeight);
                        this.offscreenGraphics = this.offscreen.getGraphics();
                    }
                    if (this.backgrounds != null) {
                        Graphics.drawImage(this.offscreenGraphics, this.backgrounds[0], 0, GameCanvas.offsetY + 0, 0);
                        Graphics.drawImage(this.offscreenGraphics, this.backgrounds[1], this.backgrounds[1].getWidth(), GameCanvas.offsetY + 0, 0);
                        Graphics.drawImage(this.offscreenGraphics, this.backgrounds[2], 0, GameCanvas.offsetY + this.backgrounds[2].getHeight(), 0);
                        Graphics.drawImage(this.offscreenGraphics, this.backgrounds[3], this.backgrounds[2].getWidth(), GameCanvas.offsetY + this.backgrounds[2].getHeight(), 0);
                    }
                    this.screen.draw(this.offscreenGraphics);
                    this.scaleMatrix.reset();
                    this.scaleMatrix.setScale(GameCanvas.scaleX, GameCanvas.scaleY);
                    this.scaleMatrix.postTranslate(0.0f, 0.0f);
                    graphics.getCanvas().drawBitmap(this.offscreen.getBitmap(), this.scaleMatrix, null);
                    break;
                }
                case 3:
                case 6:
                case 10:
                case 11:
                case 14:
                case 15: {
                    Graphics.fillRect(graphics, 0, 0, screenWidth, screenHeight, -16777216);
                    if (this.screen == null) {
                        break;
                    }
                    if (!GameCanvas.scaled) {
                        this.screen.draw(graphics);
                        break;
                    }
                    if (this.offscreen == null) {
                        this.offscreen = Bitmap2.create(GameCanvas.designWidth, GameCanvas.designHeight);
                        this.offscreenGraphics = this.offscreen.getGraphics();
                    }
                    this.screen.draw(this.offscreenGraphics);
                    this.scaleMatrix.reset();
                    this.scaleMatrix.setScale(GameCanvas.scaleX, GameCanvas.scaleY);
                    this.scaleMatrix.postTranslate(0.0f, 0.0f);
                    graphics.getCanvas().drawBitmap(this.offscreen.getBitmap(), this.scaleMatrix, null);
                    break;
                }
                case 5: {
                    // The battle draws straight to the screen graphics; this path does no
                    // offscreen scaling.
                    if (this.battle != null) {
                        this.battle.render(graphics);
                        break;
                    }
                    break;
                }
                case 16: {
                    Graphics.fillRect(graphics, 0, 0, screenWidth, screenHeight, -16777216);
                    if (this.dialog == null) {
                        break;
                    }
                    if (!GameCanvas.scaled) {
                        this.dialog.draw(graphics);
                        break;
                    }
                    if (this.offscreen == null) {
                        this.offscreen = Bitmap2.create(GameCanvas.designWidth, GameCanvas.designHeight);
                        this.offscreenGraphics = this.offscreen.getGraphics();
                    }
                    this.dialog.draw(this.offscreenGraphics);
                    this.scaleMatrix.reset();
                    this.scaleMatrix.setScale(GameCanvas.scaleX, GameCanvas.scaleY);
                    this.scaleMatrix.postTranslate(0.0f, 0.0f);
                    graphics.getCanvas().drawBitmap(this.offscreen.getBitmap(), this.scaleMatrix, null);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // Fade transitions; the battle scene shows a loading screen while fully faded.
        if (GameCanvas.fadingIn || GameCanvas.fadingOut || GameCanvas.loading || GameCanvas.releasing) {
            // Fade-out adds fadeStep each frame; at 255 a non-battle switch happens at once, while
            // a transition into or out of battle keeps counting loadingWait so the loading picture
            // stays up.
            if (GameCanvas.fadingOut && (GameCanvas.fadeAlpha += this.fadeStep) >= 255) {
                GameCanvas.fadeAlpha = 255;
                if (GameCanvas.currentScene != 5 && GameCanvas.nextScene != 5) {
                    GameCanvas.fadingOut = false;
                    this.changeScene(GameCanvas.nextScene);
                }
                else {
                    ++this.loadingWait;
                }
            }
            // Fade-in subtracts fadeStep until alpha is 10 or less: from 255 that takes 25 frames
            // and ends at 5.
            if (GameCanvas.fadingIn && (GameCanvas.fadeAlpha -= this.fadeStep) <= 10) {
                GameCanvas.fadingIn = false;
            }
            // The loading picture replaces the overlay at full black while a fade or worker is
            // active and a battle is involved: entering it, running it, or leaving it for scene
            // 12.
            if (GameCanvas.fadeAlpha == 255 && (GameCanvas.fadingOut || GameCanvas.loading || GameCanvas.releasing) && (GameCanvas.nextScene == 5 || GameCanvas.currentScene == 5 || (GameCanvas.previousScene == 5 && GameCanvas.currentScene == 12))) {
                Graphics.fillRect(graphics, 0, 0, screenWidth, screenHeight, -16777216);
                if (this.loadingTiles[0] == null) {
                    // A variant is picked once per transition from MathUtil.randomBelow(3), and
                    // its four tiles stay loaded until the picture stops showing.
                    final int variant = MathUtil.randomBelow(3);
                    this.loadingTiles[0] = Bitmap2.load("loading" + variant + "_1");
                    this.loadingTiles[1] = Bitmap2.load("loading" + variant + "_2");
                    this.loadingTiles[2] = Bitmap2.load("loading" + variant + "_3");
                    this.loadingTiles[3] = Bitmap2.load("loading" + variant + "_4");
                }
                // Tiles meet at the screen centre: 0 up-left, 1 up-right, 2 down-left, 3
                // down-right, with the top row lifted by tile 0's height.
                Graphics.drawImage(graphics, this.loadingTiles[0], screenWidth / 2 - this.loadingTiles[0].getWidth(), screenHeight / 2 - this.loadingTiles[0].getHeight(), 0);
                Graphics.drawImage(graphics, this.loadingTiles[1], screenWidth / 2, screenHeight / 2 - this.loadingTiles[0].getHeight(), 0);
                Graphics.drawImage(graphics, this.loadingTiles[2], screenWidth / 2 - this.loadingTiles[2].getWidth(), screenHeight / 2, 0);
                Graphics.drawImage(graphics, this.loadingTiles[3], screenWidth / 2, screenHeight / 2, 0);
                if (this.loadingLabel == null) {
                    this.loadingLabel = Bitmap2.load("loading");
                }
                // The label is centred horizontally, 10 pixels above the bottom edge minus
                // offsetY.
                Graphics.drawImage(graphics, this.loadingLabel, screenWidth / 2 - this.loadingLabel.getWidth() / 2, screenHeight - GameCanvas.offsetY - this.loadingLabel.getHeight() - 10, 0);
                // On ticks 11 to 14 of each 15, about 200 ms of every 750 ms at 50 ms per frame,
                // the label's last 32 pixel columns are drawn again just to its right.
                if (this.blinkTick > 10 && this.blinkTick < 15) {
                    Graphics.drawRegion(graphics, this.loadingLabel, screenWidth / 2 + this.loadingLabel.getWidth() / 2 + 10, screenHeight - GameCanvas.offsetY - this.loadingLabel.getHeight() - 10, this.loadingLabel.getWidth() - 32, 0, 32, this.loadingLabel.getHeight(), 0);
                }
            }
            else {
                // Tiles are freed as soon as the picture is not shown, so the next battle
                // transition picks a new variant.
                if (this.loadingTiles[0] != null) {
                    for (int i = 0; i < this.loadingTiles.length; ++i) {
                        if (!this.loadingTiles[i].getBitmap().isRecycled()) {
                            this.loadingTiles[i].getBitmap().recycle();
                            this.loadingTiles[i].dispose();
                            this.loadingTiles[i] = null;
                        }
                    }
                }
                // Overlay whose color carries fadeAlpha in the top byte and zero in the other
                // three bytes.
                Graphics.fillRect(graphics, 0, 0, screenWidth, screenHeight, GameCanvas.fadeAlpha << 24);
            }
            Graphics.setColor(-16777216);
            // After more than 80 waiting frames the pending scene is entered and the counter
            // reset; fadingOut is cleared here because the branch above never clears it for battle
            // transitions.
            if (this.loadingWait > 0 && this.loadingWait > 80) {
                GameCanvas.fadingOut = false;
                this.changeScene(GameCanvas.nextScene);
                this.loadingWait = 0;
            }
        }
    }
    /**
     * Stops and releases any current player before making a new one, so only one music player
     * exists at a time. Menu music uses Music.mp3; battle music plays Music1.mp3 for odd levels
     * and Music0.mp3 otherwise, so level 3 plays Music1.mp3 and level 4 plays Music0.mp3. The new
     * track loops.
     */
    public final void playMusic(final boolean battleMusic) {
        if (this.music != null) {
            if (this.music.musicPlayer.isPlaying()) {
                this.music.musicPlayer.pause();
            }
            this.music.musicPlayer.release();
            this.music.musicPlayer = null;
            this.music = null;
        }
        if (!battleMusic) {
            (this.music = new SoundManager(MainMidlet.activity)).playMusic("Music.mp3");
        }
        else {
            this.music = new SoundManager(MainMidlet.activity);
            if (GameCanvas.level != 0 && GameCanvas.level % 2 != 0) {
                this.music.playMusic("Music1.mp3");
            }
            else {
                this.music.playMusic("Music0.mp3");
            }
        }
        this.music.musicPlayer.setLooping(true);
        this.music.musicPlayer.start();
    }
    /**
     * Only raises the flag that makes draw skip frames.
     */
    @Override
    protected final void onPause() {
        GameCanvas.appPaused = true;
        System.out.println("MainCanvas.onPause( \u6682\u505c\u6e38\u620f )");
    }
    @Override
    public final void onLoadStep(final int step) {
    }
    /**
     * Clears the pause flag and restarts music when it is on; music must already exist, as the
     * playMusic call in run's setup makes it.
     */
    @Override
    protected final void onResume() {
        GameCanvas.appPaused = false;
        System.out.println("MainCanvas.onResume(  \u56de\u5230\u6e38\u620f \u4e2d.11111111)");
        if (GameCanvas.musicOn && !this.music.musicPlayer.isPlaying()) {
            this.music.musicPlayer.start();
        }
    }
    public final boolean isTouching() {
        return touchActive;
    }
    /**
     * Returns the recorded press list itself, so callers share later changes; clearTouchEvents
     * empties that same list.
     */
    public final Vector getTouchEvents() {
        return pressHistory;
    }
    public final void clearTouchEvents() {
        if (pressHistory != null && pressHistory.size() != 0) {
            pressHistory.removeAllElements();
        }
    }
    /**
     * Game thread entry: one-time setup, then the frame loop until quitRequested, after which the
     * view is destroyed and the app forced to exit.
     */
    @Override
    public final void run() {
        // Gives this thread a Looper, which Android requires for any Handler created on it.
        Looper.prepare();
        // Setup runs only once, even if run is entered again.
        if (!this.initialized) {
            this.initialized = true;
            // Maps logical key indexes 0 to 19 to platform key codes before initKeys reads the
            // table.
            KeyTable.bind(0, -1);
            KeyTable.bind(1, -5);
            KeyTable.bind(2, -6);
            KeyTable.bind(3, -2);
            KeyTable.bind(4, -20);
            KeyTable.bind(5, -21);
            KeyTable.bind(6, -22);
            KeyTable.bind(7, -23);
            KeyTable.bind(8, 35);
            KeyTable.bind(9, 42);
            KeyTable.bind(10, 48);
            KeyTable.bind(11, 49);
            KeyTable.bind(12, 50);
            KeyTable.bind(13, 51);
            KeyTable.bind(14, 52);
            KeyTable.bind(15, 53);
            KeyTable.bind(16, 54);
            KeyTable.bind(17, 55);
            KeyTable.bind(18, 56);
            KeyTable.bind(19, 57);
            this.initKeys();
            GameView.setDisplaySize(GameView.getDisplayWidth(), GameView.getDisplayHeight(), GameView.getDisplayWidth(), GameView.getDisplayHeight());
            TextPainter.init();
            // All layout is authored for 800 by 480.
            GameCanvas.designWidth = 800;
            GameCanvas.designHeight = 480;
            TextPainter.initWithSize(25.0f);
            // Screens other than the design size draw into an offscreen bitmap that is scaled up.
            if (MainMidlet.screenWidth != GameCanvas.designWidth) {
                GameCanvas.scaled = true;
                // Width and height scale independently; only width is compared, so a screen 800
                // pixels wide stays unscaled whatever its height.
                GameCanvas.scaleX = (float)MainMidlet.screenWidth / GameCanvas.designWidth;
                GameCanvas.scaleY = (float)MainMidlet.screenHeight / GameCanvas.designHeight;
                System.out.println("MainCanvas.run()" + GameCanvas.scaleX + "     " + GameCanvas.scaleY);
                if (this.offscreen == null) {
                    this.offscreen = Bitmap2.create(GameCanvas.designWidth, GameCanvas.designHeight);
                    this.offscreenGraphics = this.offscreen.getGraphics();
                }
            }
            // menuTable is built before changeScene(0) and before loadUnitTable or
            // refreshUnitLevels read it.
            // Scene 0 shows the two logos for three seconds each, then draw opens scene 3.
            Bitmap2.preloadTexts = this.preloadTexts;
            this.resourceFile = new GameContext("menu.bin", this.preloadTexts);
            this.menuTable = new PropertyTable(this.resourceFile);
            this.changeScene(0);
            // The effect player is created only if none exists yet.
            if (GameCanvas.audio == null) {
                (GameCanvas.audio = new SoundManager(MainMidlet.activity)).loadSounds(this.soundFiles);
            }
            // A missing or unreadable save starts a new game with 12 units and 41 items; a loaded
            // save only refreshes unit names and growth from the table.
            if (!loadProgress()) {
                loadUnitTable(this.menuTable);
                initItems();
            }
            else {
                refreshUnitLevels(this.menuTable);
            }
            this.playMusic(false);
            // Stamped last so the three seconds per logo exclude setup time.
            this.logoStart = System.currentTimeMillis();
        }
        try {
            // Frames are processed only while this view is the current screen.
            while (!MainMidlet.quitRequested) {
                if (ScreenManager.isCurrent(this)) {
                    // Counts frames per second and keeps a fixed frame interval.
                    GameCanvas.frameDelta = GameCanvas.frameEnd - GameCanvas.frameStart;
                    ++GameCanvas.frameCount;
                    GameCanvas.frameStart = System.currentTimeMillis();
                    // At 50 ms per frame the timer starts at 1000, reaches 0 after 20
                    // subtractions, and the next one gives -50, which becomes 950 while fps takes
                    // the count, 20 at a steady rate. A stall over two seconds leaves it negative
                    // even after adding 1000, so it restarts at 1000.
                    GameCanvas.secondTimer -= GameCanvas.frameDelta;
                    if (GameCanvas.secondTimer < 0L) {
                        GameCanvas.secondTimer += 1000L;
                        if (GameCanvas.secondTimer < 0L) {
                            GameCanvas.secondTimer = 1000L;
                        }
                        this.fps = this.framesThisSecond;
                        this.framesThisSecond = 0;
                    }
                    else {
                        ++this.framesThisSecond;
                    }
                    if (!GameCanvas.paused) {
                        // Logic runs before repaint and the queued action after both, so an action
                        // sees the state just drawn.
                        this.updateGame();
                        this.repaint();
                        if (GameCanvas.actionPending) {
                            // The flag is cleared before the action runs, so an action that queues
                            // another has it run on a later frame.
                            GameCanvas.actionPending = false;
                            this.runPendingAction();
                        }
                    }
                    GameCanvas.frameEnd = System.currentTimeMillis();
                    try {
                        // Sleeps out the rest of the interval: 18 ms of work leaves a 32 ms sleep,
                        // and a frame longer than 50 ms does not sleep.
                        if (GameCanvas.frameEnd - GameCanvas.frameStart < GameCanvas.frameInterval) {
                            Thread.sleep(GameCanvas.frameInterval - (GameCanvas.frameEnd - GameCanvas.frameStart));
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Taken after the sleep so the next frameDelta includes it.
                    GameCanvas.frameEnd = System.currentTimeMillis();
                }
            }
            // Reached once quitRequested is set, for example by actions 1 and 6.
            this.destroy();
            MainMidlet.forceExit();
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }
}
