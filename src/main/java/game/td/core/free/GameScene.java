/*
 * Runs one battle in which soldiers (Monster) placed by touch fire at enemies (Unit) that walk
 * traced routes toward a base, with waves, gold, hero experience and a result screen. onLoadStep
 * builds the scene in numbered steps that end with initBattle, which traces the routes from the
 * map's tile codes. update advances every actor gameSpeed times, spawns waves and calls
 * handleInput; render draws the map, actors and HUD. Every soldier and enemy lives in actors, and
 * soldiers, enemies, flyingEnemies and allEnemies are lookup subsets of it. update fills drawList
 * and sorts the static drawOrder table that drawBackground reads, so render relies on an update
 * having run; onReleaseStep frees everything in numbered steps.
 */
package game.td.core.free;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import af.anim.GameContext;
import af.anim.MapManager;
import af.anim.Sprite;
import af.anim.TileInfo;
import app.platform.Bitmap2;
import app.platform.Graphics;
import app.platform.TextPainter;
import app.props.Item;
import app.props.PropertyTable;
import app.script.ScriptListener;
import app.script.ScriptPool;
import app.util.MathUtil;

/**
 * Receives numbered load and release steps through LoadCallback and ReleaseCallback, and acts as
 * the ScriptListener of the scene's own script pool, uiLayer.
 */
public final class GameScene implements ScriptListener, ReleaseCallback, LoadCallback {
	/**
	 * Pixel size of one map tile, shared by every instance. Load step 1 rescales both from the
	 * 40-pixel design value. Every range, route and cell calculation multiplies by these, so they
	 * must be final before initBattle traces the routes.
	 */
	public static int tileWidth = 40;
	public static int tileHeight = 40;
	/**
	 * While true, update still rebuilds the draw lists and handles input, but soldiers do not
	 * attack, enemies do not move, Bullets stay still and wave timers stop; the menu, minimap,
	 * victory and defeat all set it.
	 */
	public static boolean paused = false;
	/**
	 * Sort table for drawing. Each row holds y, x, layer, tileId and the row's index into
	 * drawList; update fills and sorts it and drawBackground reads column 4. It is replaced by a
	 * larger table when drawList outgrows it and is never shrunk.
	 */
	private static int[][] drawOrder;
	/**
	 * Set by render when the end banner timer reaches 20, after which the score panel is drawn;
	 * resetBattle clears it.
	 */
	static boolean showResult;
	public static boolean shopOpen;
	public static boolean minimapOpen;
	/**
	 * Recomputed at the end of update while a placement hint exists: true only when the tile one
	 * tile up and left of the pointer cell has code 97 or 98 and no soldier stands exactly there.
	 */
	public static boolean canPlaceSoldier;
	public static boolean victory;
	public static boolean tutorialMode;
	Sprite targetCursor;
	Graphics frameCanvas;
	Bitmap2 screenBitmap;
	Sprite transitionSprite;
	Sprite endBanner;
	Sprite resultSprite;
	/**
	 * Seven rectangles that load step 94 passes to hudSprite.collide together with sequence
	 * numbers.
	 */
	public int[][] iconRects;
	public Bitmap2 minimap;
	public Graphics minimapCanvas;
	public Bitmap2 arrowImage;
	public Bitmap2 rangeBitmap;
	public Graphics rangeCanvas;
	public Bitmap2 backdropBitmap;
	public Graphics backdropCanvas;
	Bitmap2 holyLightBitmap;
	Matrix holyLightMatrix;
	Sprite panelSprite;
	Sprite tipSprite;
	String[][] tutorialTexts;
	/**
	 * Number of enemies in the current wave row, read from its column 1 on every wave tick;
	 * spawning stops when waveStep reaches it.
	 */
	public int waveCount;
	public int sceneWidth;
	public int sceneHeight;
	GameCanvas gameState;
	public int gold;
	/**
	 * Starts equal to the level's starting gold and grows by every kill's paid reward, so it
	 * counts all gold received; the result panel shows it and adds it into the score.
	 */
	public int goldBonus;
	/**
	 * Sum of goldReward over every enemy spawned this battle, added in spawnEnemy and zeroed by
	 * resetBattle.
	 */
	public int totalSoldierCost;
	public final int criticalPercent;
	/**
	 * Sum of scoreReward over killed enemies; the HUD shows it and the score adds it.
	 */
	public int killBonus;
	public int baseHp;
	/**
	 * Price of each of the five soldier buttons, read from rows 0 to 4 of table 10 in initBattle
	 * and indexed by selectedSlot.
	 */
	public int[] soldierCosts;
	public int maxWaves;
	/**
	 * These five arrays hold percentages indexed by GameCanvas.difficulty 0 to 3, read from table
	 * 11. attackBonus, rangeBonus and healthBonus are the per-level factors of scaleByLevel for
	 * types 1, 2 and 4. speedBonus scales enemy base health, and strengthBonus scales soldier base
	 * attack.
	 */
	public int[] attackBonus;
	public int[] rangeBonus;
	public int[] healthBonus;
	public int[] speedBonus;
	public int[] strengthBonus;
	/**
	 * True from a successful selectSlot until the finger lifts. While set, update freezes
	 * soldiers, enemies, Bullets and wave timers, so the field stays still during a placement.
	 */
	public boolean placing;
	public final int panelMargin;
	/**
	 * Sixteen map images forming a 4 by 4 grid, indexed row * 4 + column. drawBackground,
	 * drawMinimap and resetBattle read them, so load step 50 must run before initBattle.
	 */
	Bitmap2[] mapTiles;
	Bitmap2 dragIcon;
	Bitmap2 numberFont2;
	Bitmap2 numberFont1;
	Bitmap2 tanImage;
	Sprite[] abilitySprites;
	/**
	 * Resource container opened at load step 1; every Sprite, Monster, Unit and Bullet is built
	 * from it.
	 */
	public GameContext resourceFile;
	public PropertyTable dataTable;
	/**
	 * backSprites and frontSprites first hold TileInfo records from MapManager.loadMap, which load
	 * steps 20 and 92 turn into sprites in place. actors holds every soldier and enemy, and it is
	 * the list that update walks.
	 */
	public Vector backSprites;
	public Vector frontSprites;
	public Vector actors;
	/**
	 * overlaySprites receives the back sprites that lie inside the view on each update. drawList
	 * receives the visible soldiers and enemies and is drawn in drawOrder.
	 */
	public Vector overlaySprites;
	public Vector drawList;
	/**
	 * Script pool built at load step 40 from the sub-ids of the first actor record, with this
	 * scene as its listener.
	 */
	ScriptPool uiLayer;
	/**
	 * Reset at the start of each update so that only one dead actor per update is detached,
	 * released and taken out of actors. Other dead actors are passed over and removed on later
	 * updates, which keeps the index walk over actors consistent.
	 */
	boolean removedThisFrame;
	/**
	 * When set, the next render draws the scene into screenBitmap and saves it as a PNG file.
	 */
	boolean screenshotPending;
	/**
	 * Per-cloud x position, pixels moved per frame and visibility for the three clouds handled by
	 * drawClouds.
	 */
	int[] cloudX;
	int[] cloudSpeed;
	boolean[] cloudVisible;
	/**
	 * Intro overlay started by resetBattle. transitionY is the sprite's drop distance,
	 * transitionDelay the hold frames left, and transitionStage the sprite sequence, 0 and then 1.
	 */
	boolean transitionActive;
	int transitionY;
	int transitionDelay;
	byte transitionStage;
	/**
	 * End banner state. bannerHeight grows to 132, and bannerSlide counts the banner's slide-in
	 * offset down to 0. bannerTimer then paces the score panel, and handleInput accepts the next
	 * button once the timer passes 65.
	 */
	int bannerHeight;
	int bannerSlide;
	int bannerTimer;
	int finalScore;
	public boolean hudVisible;
	/**
	 * Map-pixel centre of the tile under pointerNow, recomputed at the end of update; placement
	 * and soldier selection compare against it.
	 */
	public int[] pointerCell;
	Paint blackPaint;
	public Sprite hudSprite;
	public Sprite[] cardSprites;
	public Sprite shopPanel;
	public byte shopChoice;
	/**
	 * Side in pixels of the square HUD buttons; initBattle lays out the pause, menu, speed and
	 * minimap toggle rectangles with it.
	 */
	public byte iconSize;
	int animTick;
	public boolean touchStarted;
	/**
	 * Touch points as read from the event vector, with x at index 0 and y at index 1. pointerDown
	 * is the touch's first event, pointerPrev the last point used for panning, and pointerNow the
	 * latest. All are set to -1000 on release so that no button test can match.
	 */
	public long[] pointerDown;
	public long[] pointerPrev;
	public long[] pointerNow;
	/**
	 * Map pixel drawn at the screen's top-left; panning clamps it to 0 through map size minus
	 * scene size.
	 */
	public int[] cameraOffset;
	public int[] pauseButtonRect;
	public int[] menuButtonRect;
	public int[] toggleRect;
	public int[] modeButtonRect;
	public int[] speedButtonRect;
	/**
	 * Five build buttons, 94 pixels apart and right-aligned in the bottom row; index 4 is the
	 * rightmost.
	 */
	public int[][] buildButtonRects;
	public int[] minimapRect;
	public int[] nextButtonRect;
	public int[][] shopButtonRects;
	/**
	 * False shows the five soldier buttons and true shows the deck's hero cards; the mode button
	 * flips it.
	 */
	public boolean buildMode;
	/**
	 * 1 or 2. update runs its whole actor loop this many times per frame, and the wave and skill
	 * timers subtract it.
	 */
	public byte gameSpeed;
	/**
	 * Index 0 to 4 of the build button chosen by the last press. In hero mode it maps to a hero
	 * slot by subtracting 4 - (slotCount - 1).
	 */
	public byte selectedSlot;
	/**
	 * actionPending marks an accepted build press whose placement waits for the finger to lift.
	 * inputConsumed stops one touch from firing more than one action and is cleared on release.
	 */
	public boolean actionPending;
	public boolean inputConsumed;
	/**
	 * Screen rectangle of the whole build row: x, y, a width of 470 (five 94-pixel buttons) and a
	 * height of 128.
	 */
	public int[] buttonBounds;
	/**
	 * dragging and selectionActive are set together when a placed soldier is selected and its
	 * popup shows; selectedSoldier and selectedPos hold that soldier and its map position.
	 */
	public boolean dragging;
	public Monster selectedSoldier;
	/**
	 * Base size of the popup hit box around a selected soldier. handleInput uses 1.5 times it,
	 * which is 120 pixels after initBattle sets it to 80.
	 */
	public int touchRadius;
	public boolean selectionActive;
	public int[] selectedPos;
	/**
	 * Set when a shop button is pressed; the next update acts on shopPanel's sequence in place of
	 * handling input.
	 */
	public boolean shopPending;
	/**
	 * Set when a press begins on a placed soldier. On release, handleInput selects the soldier at
	 * pointerCell, and meanwhile render draws the drag icon.
	 */
	public boolean placeDragActive;
	/**
	 * Set once a touch starts panning the camera, so the same touch does not also act on a soldier
	 * popup.
	 */
	public boolean cameraDragging;
	Bitmap2 helpImage;
	/**
	 * Help page state: an active flag, flags for a slide in progress, tutorialPage 0 to 6, the
	 * current slideOffset in pixels, and the offset when the last swipe ended.
	 */
	boolean tutorialActive;
	boolean slideLeftFlag;
	boolean slideRightFlag;
	Bitmap2[] backgroundImages;
	byte tutorialPage;
	int slideOffset;
	int slideStart;
	/**
	 * Placement previews created by addHintForSlot. render draws the range of the first one, and
	 * update computes canPlaceSoldier while the list is non-empty.
	 */
	public Vector hints;
	/**
	 * soldiers lists the placed Monsters. enemies and flyingEnemies split the spawned Units by
	 * their flying flag for targeting, and allEnemies holds them all for auras and the victory
	 * test. Each of these objects is also in actors.
	 */
	public Vector soldiers;
	public Vector flyingEnemies;
	public Vector enemies;
	public Vector allEnemies;
	/**
	 * Number of rank-1 enemies with an aura that are still in allEnemies; while it is above zero,
	 * each newly spawned enemy runs applyAuras.
	 */
	byte activeSpawners;
	/**
	 * currentWave is the wave number shown in the HUD, waveIndex the row of the level's wave
	 * table, and waveStep the count of enemies spawned so far from that row.
	 */
	public byte currentWave;
	public byte waveStep;
	public byte waveIndex;
	/**
	 * Frames until the next wave starts. At 50 ms per frame, a table delay of 5 seconds becomes
	 * 100.
	 */
	public int waveTimer;
	public boolean waveSpawning;
	/**
	 * Distance in 8-bit fixed point that must build up between two spawns of the same wave, taken
	 * from column 2 of the wave row.
	 */
	public int spawnThreshold;
	/**
	 * Set once waveIndex reaches maxWaves; update then declares victory when allEnemies is empty
	 * and the base still has HP.
	 */
	public boolean wavesFinished;
	public boolean defeatFlag;
	/**
	 * Enemies spawned and killed this battle; killCount is shown on the result panel and weighted
	 * by 3 in the score.
	 */
	public int spawnCount;
	public int killCount;
	/**
	 * spawnAccum grows by spawnStep each frame, doubled at 2x, and another enemy spawns when it
	 * reaches spawnThreshold. spawnStep is the last spawned enemy's speed shifted into fixed
	 * point.
	 */
	private int spawnAccum;
	private int spawnStep;
	/**
	 * Waypoint capacity of a route; initBattle allocates each traced route with 150 rows.
	 */
	public final short maxSpawnLength;
	/**
	 * Up to seven routes of waypoints in map pixels at tile centres, traced by initBattle from the
	 * level's spawn tiles. A route ends with a (-1, -1) row, and update treats a next waypoint at
	 * x <= 0 and y == 0 as the base.
	 */
	public int[][][] pathTable;
	/**
	 * Set when an enemy reaches the base; render then draws the edge bands for three frames.
	 */
	boolean flashActive;
	byte flashTimer;
	/**
	 * frostBoost is on while a skill of effect 31 to 33 runs, and frenzyBoost while one of effect
	 * 34 to 36 runs. In onEnemyKilled, frostBoost adds 0.5 to the hero experience bonus and
	 * frenzyBoost adds 0.5 to the gold multiplier.
	 */
	boolean frostBoost;
	boolean frenzyBoost;
	/**
	 * Shared matrix reused by drawMinimap, drawBackground and the range preview; each use resets
	 * it first.
	 */
	public Matrix drawMatrix;
	/**
	 * Bullets created by fireAt; updateEffects draws, moves and removes them.
	 */
	public Vector effects;
	/**
	 * Bullet travel in pixels per frame at 1x; fireAt divides each shot's distance by
	 * projectileSpeed * gameSpeed to get its flight frames.
	 */
	public int projectileSpeed;
	/**
	 * Hero price per deck slot, filled in initBattle and compared with gold when the hero cards
	 * are drawn.
	 */
	int[] slotCosts;
	boolean[] slotFlags;
	/**
	 * Map-pixel position of the next wave's first waypoint, pulled in from the map's right and
	 * bottom edges, where render shows the wave warning icon.
	 */
	int[] spawnPoint;
	/**
	 * Number of heroes in the deck. Hero cards fill the rightmost slotCount build buttons, and the
	 * result reward is divided by this count.
	 */
	byte slotCount;
	/**
	 * Level flags from table 3: holyLightOn draws the pulsing light image in place of clouds, and
	 * nightMode picks the night cloud images.
	 */
	boolean holyLightOn;
	boolean nightMode;
	Paint holyPaint;
	/**
	 * Alpha of the holy light, moved by holyAlphaStep on every render and bounced between 0 and
	 * 255 in steps of 25.
	 */
	int holyAlpha;
	int holyAlphaStep;
	Bitmap2[] cloudImages;
	/**
	 * Scripted tutorial progress. Stage 0 walks through the HUD in steps 0 to 5, and stage 1
	 * covers building in steps 0 to 3. tutorialLines and tutorialLinesExtra hold the wrapped text
	 * to show.
	 */
	public byte tutorialStage;
	public byte tutorialStep;
	public String[] tutorialLines;
	String[] tutorialLinesExtra;
	/**
	 * Blink counter for the tutorial highlight, wrapping after 10; the highlighted icon is hidden
	 * whenever the counter is a multiple of 5.
	 */
	byte animFrame;

	static {
		// Starts with 300 rows; update replaces the table when more visible actors need sorting.
		drawOrder = new int[300][5];
		showResult = false;
		shopOpen = false;
		minimapOpen = false;
		canPlaceSoldier = false;
		victory = false;
		tutorialMode = false;
	}

	/**
	 * Stores the GameCanvas and fixes array sizes: five build slots, four difficulty levels, three
	 * clouds, ten ability icons (two per hero slot) and seven routes of 150 waypoints. Resources
	 * and the data table come later through onLoadStep, so nothing that draws or reads dataTable
	 * can run before those steps.
	 */
	public GameScene(GameCanvas state) {
		this.gameState = null;
		this.gold = 0;
		this.goldBonus = 0;
		this.totalSoldierCost = 0;
		this.criticalPercent = 130;
		this.killBonus = 0;
		this.baseHp = 0;
		this.soldierCosts = new int[5];
		this.maxWaves = 0;
		this.attackBonus = new int[4];
		this.rangeBonus = new int[4];
		this.healthBonus = new int[4];
		this.speedBonus = new int[4];
		this.strengthBonus = new int[4];
		this.placing = false;
		this.panelMargin = 20;
		this.mapTiles = new Bitmap2[16];
		this.dragIcon = null;
		this.numberFont2 = null;
		this.numberFont1 = null;
		this.tanImage = null;
		this.abilitySprites = new Sprite[10];
		this.resourceFile = null;
		this.dataTable = null;
		this.backSprites = new Vector<>();
		this.frontSprites = new Vector<>();
		this.actors = new Vector<>();
		this.overlaySprites = new Vector<>();
		this.drawList = new Vector<>();
		this.uiLayer = null;
		this.removedThisFrame = false;
		this.screenshotPending = false;
		this.cloudX = new int[3];
		this.cloudSpeed = new int[3];
		this.cloudVisible = new boolean[3];
		this.transitionActive = false;
		this.transitionY = 0;
		this.transitionDelay = 0;
		this.transitionStage = 0;
		this.bannerHeight = 0;
		this.bannerSlide = 0;
		this.bannerTimer = 0;
		this.finalScore = 0;
		this.hudVisible = true;
		this.pointerCell = new int[2];
		this.blackPaint = new Paint();
		this.hudSprite = null;
		this.cardSprites = new Sprite[5];
		this.shopPanel = null;
		this.shopChoice = 0;
		this.iconSize = 87;
		this.animTick = 0;
		this.touchStarted = false;
		this.pointerDown = new long[3];
		this.pointerPrev = new long[3];
		this.pointerNow = new long[3];
		this.cameraOffset = new int[2];
		this.pauseButtonRect = new int[4];
		this.menuButtonRect = new int[4];
		this.toggleRect = new int[4];
		this.modeButtonRect = new int[4];
		this.speedButtonRect = new int[4];
		this.buildButtonRects = new int[5][4];
		this.minimapRect = new int[4];
		this.nextButtonRect = new int[4];
		this.shopButtonRects = new int[5][4];
		this.buildMode = false;
		this.gameSpeed = 1;
		this.selectedSlot = 0;
		this.actionPending = false;
		this.inputConsumed = false;
		// Build row rectangle anchored to the screen's bottom-right corner, using the GameCanvas
		// screen size at construction time.
		this.buttonBounds = new int[]{ GameCanvas.screenWidth - 470, GameCanvas.screenHeight - 128, 470, 128 };
		this.dragging = false;
		this.selectedSoldier = null;
		this.touchRadius = 0;
		this.selectionActive = false;
		this.selectedPos = new int[2];
		this.shopPending = false;
		this.placeDragActive = false;
		this.cameraDragging = false;
		this.helpImage = null;
		this.tutorialActive = false;
		this.slideLeftFlag = false;
		this.slideRightFlag = false;
		this.backgroundImages = new Bitmap2[4];
		this.tutorialPage = 0;
		this.slideOffset = 0;
		this.slideStart = 0;
		this.hints = new Vector<>();
		this.soldiers = new Vector<>();
		this.flyingEnemies = new Vector<>();
		this.enemies = new Vector<>();
		this.allEnemies = new Vector<>();
		this.activeSpawners = 0;
		this.currentWave = 0;
		this.waveStep = 0;
		this.waveIndex = 0;
		this.waveTimer = 0;
		this.waveSpawning = false;
		this.spawnThreshold = 0;
		this.wavesFinished = false;
		this.defeatFlag = false;
		this.spawnCount = 0;
		this.killCount = 0;
		this.spawnAccum = 0;
		this.spawnStep = 0;
		this.maxSpawnLength = 150;
		// Placeholder routes; initBattle replaces each route it traces with a freshly built array.
		this.pathTable = new int[7][150][2];
		this.flashActive = false;
		this.flashTimer = 0;
		this.frostBoost = false;
		this.frenzyBoost = false;
		this.drawMatrix = new Matrix();
		this.effects = new Vector<>();
		this.projectileSpeed = 40;
		this.slotCosts = new int[5];
		this.slotFlags = new boolean[5];
		this.spawnPoint = new int[2];
		this.slotCount = 0;
		this.holyLightOn = false;
		this.nightMode = false;
		this.holyPaint = new Paint();
		this.holyAlpha = 0;
		// Starting negative makes the first render push holyAlpha below 0. It is then clamped to 0
		// and the step turns upward.
		this.holyAlphaStep = -25;
		this.cloudImages = new Bitmap2[3];
		this.tutorialStage = 0;
		this.tutorialStep = 0;
		this.tutorialLines = null;
		this.tutorialLinesExtra = null;
		this.animFrame = 0;
		this.gameState = state;
	}

	/**
	 * Returns percent of value, truncated: percent * value / 100 is integer division before 0.5 is
	 * added, so percentOf(5, 90) = 450 / 100 = 4. The hero level-up in onEnemyKilled and
	 * upgradeSlot use it for the attack delay and attack changes.
	 */
	private static int percentOf(int value, int percent) {
		if (percent == 70) {
			percent = 70;
		} else if (percent == 90) {
			percent = 90;
		} else if (percent == 110) {
			percent = 110;
		}
		return (int) (percent * value / 100 + 0.5F);
	}

	/**
	 * Compounds a difficulty percentage once per level above 1. Type 1 uses attackBonus, 2
	 * rangeBonus and 4 healthBonus, each indexed by GameCanvas.difficulty. Any other type, level 1
	 * or a lower level returns base unchanged. Example: base 100 at level 3 with an entry of 120
	 * gives 100 * 1.2 * 1.2 = 144.
	 */
	private int scaleByLevel(int base, int level, int type) {
		if (level == 1) {
			return base;
		}
		float result = base;
		for (int i = 0; i < level - 1; i++) {
			if (type == 1) {
				result *= this.attackBonus[GameCanvas.difficulty] / 100.0F;
			} else if (type == 2) {
				result *= this.rangeBonus[GameCanvas.difficulty] / 100.0F;
			} else if (type == 4) {
				result *= this.healthBonus[GameCanvas.difficulty] / 100.0F;
			}
		}
		return (int) (result + 0.5F);
	}

	/**
	 * Turns a TileInfo from the map into a live sprite and stores it at the same index of target,
	 * so the vector keeps its order while its elements change from TileInfo to Sprite. variant 0
	 * makes a plain Sprite and any other value a Monster with its own script pool. frameX is the
	 * resource id, frameY the sequence and frameW the frame; col and row give the pixel position,
	 * and alpha 1 makes the sprite active.
	 */
	private Sprite createActor(TileInfo info, Vector target, int idx, byte layer) {
		Sprite sprite;
		if (info.variant == 0) {
			sprite = new Sprite(this.resourceFile, info.frameX);
			// Shifts into the 8-bit fixed point that every sprite position in this scene uses.
			sprite.setPosition(info.col << 8, info.row << 8);
			sprite.tileId = info.variant;
			sprite.setSequence(info.frameY);
			sprite.setFrame(info.frameW);
			sprite.setActive(info.alpha == 1);
			sprite.layer = layer;
			target.setElementAt(sprite, idx);
		} else {
			Monster actor = new Monster(this.resourceFile, info.frameX);
			actor.setPosition(info.col << 8, info.row << 8);
			actor.tileId = info.variant;
			actor.setSequence(info.frameY);
			actor.setFrame(info.frameW);
			actor.setActive(info.alpha == 1);
			actor.layer = layer;
			// Creates one script instance per sub-id, selects the first and makes the Monster the
			// listener of its own pool.
			if (info.subIds != null) {
				actor.scripts = this.resourceFile.scripts.createPool(info.subIds.length);
				for (int i = 0; i < info.subIds.length; i++) {
					actor.scripts.createInstance(i, info.subIds[i]);
				}
				actor.scripts.selectFirst();
				actor.scripts.setListener(actor);
			}
			target.setElementAt(actor, idx);
			sprite = actor;
		}
		return sprite;
	}

	/**
	 * Creates one enemy from a wave row and registers it in actors and its lookup lists. Column 0
	 * of the row is the enemy's data item and column 4 the 1-based route number; the data item
	 * supplies type, damage, reward, rank, health, level, move type, speed, ability, flying flag,
	 * score and dodge. Health is scaled by speedBonus and, for rank 0, compounded per level
	 * through attackBonus. Example: 200 at speedBonus 110 is 220, and at level 2 with attackBonus
	 * 120 it becomes 264.
	 */
	private void spawnEnemy(Item row) {
		this.spawnCount++;
		Item data = row.getItem(0);
		short typeId = (short) data.getInt(0);
		Unit enemy = new Unit(this.resourceFile, typeId, this);
		enemy.typeId = typeId;
		enemy.setSequence(3);
		enemy.setFrame(0);
		enemy.setActive(true);
		enemy.alive = true;
		// Wave data numbers routes from 1, so a route value of 0 would index pathTable at -1.
		enemy.pathIndex = row.getInt(4) - 1;
		enemy.baseSpeed = data.getInt(7);
		enemy.speed = enemy.baseSpeed;
		enemy.targetable = true;
		// path coordinates are stored in pixels, positions in 8-bit fixed point
		enemy.position[0] = this.pathTable[enemy.pathIndex][0][0] << 8;
		enemy.position[1] = this.pathTable[enemy.pathIndex][0][1] << 8;
		// The enemy starts between waypoints 0 and 1, so update first moves it toward route[1].
		enemy.lastWaypoint[0] = this.pathTable[enemy.pathIndex][0][0] << 8;
		enemy.lastWaypoint[1] = this.pathTable[enemy.pathIndex][0][1] << 8;
		enemy.nextWaypoint[0] = this.pathTable[enemy.pathIndex][1][0] << 8;
		enemy.nextWaypoint[1] = this.pathTable[enemy.pathIndex][1][1] << 8;
		enemy.setPosition(enemy.position[0], enemy.position[1]);
		enemy.rank = (byte) data.getInt(3);
		enemy.baseDamage = data.getInt(1);
		enemy.level = (byte) data.getInt(5);
		enemy.baseHealth = data.getInt(4);
		enemy.baseHealth = enemy.baseHealth * this.speedBonus[GameCanvas.difficulty] / 100;
		if (enemy.rank == 0) {
			enemy.baseHealth = this.scaleByLevel(enemy.baseHealth, enemy.level, 1);
		}
		// All health copies start equal. health takes the damage, shownHealth is the value tested
		// for death, and initialHealth and maxHp keep the starting value.
		enemy.initialHealth = enemy.baseHealth;
		enemy.shownHealth = enemy.baseHealth;
		enemy.health = enemy.shownHealth;
		enemy.maxHp = enemy.initialHealth;
		// auraDodge starts at the table dodge; auras add to it, and dealDamage rolls against it.
		enemy.dodge = (byte) data.getInt(14);
		enemy.auraDodge = enemy.dodge;
		Item abilityItem = data.getItem(8);
		// Ability index 8 becomes abilityState 7, the stun that dealDamage may trigger, and it
		// starts ready. Index 9 becomes 8 without setting ready. abilityChance is the trigger
		// percentage.
		if (abilityItem != null) {
			int abilityId = abilityItem.getIndex();
			if (abilityId == 8) {
				enemy.abilityState[0] = (byte) (abilityId - 1);
				enemy.abilityReady = true;
			} else if (abilityId == 9) {
				enemy.abilityState[0] = (byte) (abilityId - 1);
			}
			enemy.abilityChance = (byte) data.getInt(9);
		}
		int rewardValue = data.getInt(2);
		// Only rank-0 rewards grow per level, through healthBonus; other ranks keep the table
		// value.
		if (enemy.rank == 0) {
			enemy.goldReward = this.scaleByLevel(rewardValue, enemy.level, 4);
		} else {
			enemy.goldReward = rewardValue;
		}
		this.totalSoldierCost += enemy.goldReward;
		enemy.scoreReward = data.getInt(13);
		enemy.flying = (byte) data.getInt(12);
		enemy.moveType = (byte) data.getInt(6);
		enemy.moveTicks = 0;
		// Runs applyAuras with the new enemy as source. It is not in allEnemies yet, so this only
		// reaches the enemies already on the field.
		if (this.activeSpawners > 0) {
			this.applyAuras(enemy);
		}
		// A rank-1 enemy with an aura item records it in badgeId and auraIds[0], counts as an
		// active spawner, and applies the aura to the enemies present.
		if (enemy.rank == 1) {
			Item auraItem = data.getItem(10);
			if (auraItem != null) {
				enemy.badgeId = (byte) auraItem.getIndex();
				enemy.auraIds[0] = enemy.badgeId;
				this.activeSpawners++;
				this.applyAuras(enemy);
			}
		}
		// The enemy goes into actors for updating and drawing, into exactly one of flyingEnemies
		// or enemies for targeting, and into allEnemies for auras and the victory test. update
		// takes it out of all of them once it is dead.
		this.actors.addElement(enemy);
		if (enemy.flying == 1) {
			this.flyingEnemies.addElement(enemy);
		} else {
			this.enemies.add(enemy);
		}
		this.allEnemies.add(enemy);
	}

	/**
	 * Builds a soldier at map pixel (x, y) from data item itemA and registers it in actors and
	 * soldiers. For heroes (kind 1), slotIndex is the deck slot used for the ability icons, and
	 * heroId picks the GameCanvas.heroList entry whose saved stats replace the table values. cost
	 * becomes totalCost, a third of which selling refunds. Once the stats are set, auras are
	 * exchanged with nearby soldiers.
	 */
	private void placeSoldier(Item itemA, int x, int y, int slotIndex, int cost, int heroId) {
		short typeId = (short) itemA.getInt(0);
		Monster soldier = new Monster(this.resourceFile, typeId, this);
		// These two types hit late: fireAt stores the target, and update settles the hit on the
		// last attack frame.
		if (typeId == 30 || typeId == 45) {
			soldier.delayedHit = true;
		}
		soldier.typeId = typeId;
		soldier.ready = true;
		soldier.setPosition(x << 8, y << 8);
		soldier.setActive(true);
		soldier.alive = true;
		soldier.attackShape = (byte) itemA.getInt(10);
		// Shape 0 attacks along a cross and starts on sequence 6; any other shape attacks in a
		// ring and starts on sequence 12.
		if (soldier.attackShape == 0) {
			soldier.setSequence(6);
		} else {
			soldier.setSequence(12);
		}
		soldier.active = true;
		soldier.upgrading = false;
		soldier.showUpArrow = false;
		soldier.hitsFlying = (byte) itemA.getInt(4);
		soldier.upgradeCost = itemA.getInt(18);
		soldier.splashType = (byte) itemA.getInt(11);
		soldier.range[0] = itemA.getInt(7);
		soldier.range[1] = itemA.getInt(8);
		soldier.groundDamage = itemA.getInt(5);
		soldier.airDamage = itemA.getInt(6);
		soldier.level = (byte) itemA.getInt(2);
		soldier.kind = (byte) itemA.getInt(3);
		soldier.baseAttack = itemA.getInt(1);
		// -1 marks an empty equipment slot; only the hero stats loaded below replace these values.
		soldier.equipmentIds[3] = -1;
		soldier.equipmentIds[2] = -1;
		soldier.equipmentIds[1] = -1;
		soldier.equipmentIds[0] = -1;
		soldier.baseDelay = itemA.getInt(12);
		soldier.upgradeId = (byte) itemA.getInt(21);
		soldier.totalCost = cost;
		soldier.baseCrit = (byte) itemA.getInt(9);
		soldier.crit = soldier.baseCrit;
		Item debuffItem = itemA.getItem(13);
		// A debuff item that is missing or has index 0 leaves debuffType at its default.
		if (debuffItem != null && debuffItem.getIndex() > 0) {
			soldier.debuffType = (byte) debuffItem.getIndex();
		}
		soldier.debuffChance = (byte) itemA.getInt(14);
		soldier.growth = itemA.getInt(23);
		if (soldier.kind == 1) {
			soldier.totalCost = cost;
			soldier.slot = (byte) slotIndex;
			soldier.heroId = (byte) heroId;
			Item skillItem = itemA.getItem(19);
			Item skillItem2 = itemA.getItem(20);
			if (skillItem != null) {
				soldier.skillIds[0] = (byte) skillItem.getIndex();
			}
			if (skillItem2 != null) {
				soldier.skillIds[1] = (byte) skillItem2.getIndex();
			}
			// Skill ids step up by one above level 6 and by two above level 13. For example, skill
			// 4 becomes 5 on a level-8 hero and 6 on a level-14 hero.
			if (soldier.skillIds[0] > 0) {
				if (soldier.level > 13) {
					soldier.skillIds[0] += 2;
				} else if (soldier.level > 6) {
					soldier.skillIds[0]++;
				}
				soldier.skills[0] = new UnitStats(soldier.skillIds[0], this);
				// Each hero slot owns the two ability icons at slot*2 and slot*2+1, built from
				// resource id skill typeId + 51. abilitySprites has ten entries, so slotIndex must
				// be 0 to 4.
				this.abilitySprites[slotIndex * 2] = new Sprite(this.resourceFile, (short) (soldier.skills[0].typeId + 51));
				this.abilitySprites[slotIndex * 2].advance(false);
			}
			if (soldier.skillIds[1] > 0) {
				if (soldier.level > 13) {
					soldier.skillIds[1] += 2;
				} else if (soldier.level > 6) {
					soldier.skillIds[1]++;
				}
				soldier.skills[1] = new UnitStats(soldier.skillIds[1], this);
				this.abilitySprites[slotIndex * 2 + 1] = new Sprite(this.resourceFile, (short) (soldier.skills[1].typeId + 51));
				this.abilitySprites[slotIndex * 2 + 1].advance(false);
			}
			// Scans exactly the first 12 entries of heroList, so the list must hold at least 12.
			// The first deck entry with this hero id supplies attack, level, range, speed,
			// experience and equipment.
			for (int i = 0; i < 12; i++) {
				SaveData slot = (SaveData) GameCanvas.heroList.elementAt(i);
				if (slot.inDeck && slot.id == soldier.heroId) {
					soldier.baseAttack = slot.attack;
					soldier.level = slot.level;
					soldier.range[1] = slot.range;
					soldier.baseDelay = slot.speed;
					soldier.experience = slot.experience;
					soldier.equipmentIds[0] = slot.itemIds[0];
					soldier.equipmentIds[1] = slot.itemIds[1];
					soldier.equipmentIds[2] = slot.itemIds[2];
					soldier.equipmentIds[3] = slot.itemIds[3];
					// Equipment ids 0 and up resolve through GameCanvas.allItems. Slot 2 can
					// carry the charm and training flags; slot 3 can carry an aura id.
					for (int k = 0; k < slot.items.length; k++) {
						if (slot.itemIds[k] >= 0) {
							slot.items[k] = (StageData) GameCanvas.allItems.elementAt(slot.itemIds[k]);
							// Each equipped item adds its attackBonus as a flat bonus, its
							// defenseBonus to attackPercent, its critBonus to the base crit and
							// its speedBonus to delayReduction. dealDamage adds the flat bonus on
							// every hit.
							soldier.attackBonus += slot.items[k].attackBonus;
							soldier.attackPercent += slot.items[k].defenseBonus;
							soldier.baseCrit += slot.items[k].critBonus;
							soldier.delayReduction += slot.items[k].speedBonus;
							if (k == 2 && slot.items[2].charm == 1) {
								soldier.hasCharm = true;
							}
							if (k == 2 && slot.items[2].training == 1) {
								soldier.trainingMode = true;
							}
							if (k == 3 && slot.items[k].auraId > 0) {
								soldier.auraId = slot.items[k].auraId;
							}
						}
					}
					// attackPercent applies on top of the base: base 100 with 20 percent gives
					// attack 120.
					soldier.attack = soldier.baseAttack + soldier.baseAttack * soldier.attackPercent / 100;
					break;
				}
			}
		} else {
			if (soldier.kind == 0) {
				// Kind-0 soldiers get the difficulty's strengthBonus and then rangeBonus
				// compounded per level. Base 50 with strengthBonus 120 becomes 60, and at level 2
				// with rangeBonus 110 becomes 66.
				soldier.baseAttack = this.strengthBonus[GameCanvas.difficulty] * soldier.baseAttack / 100;
				soldier.baseAttack = this.scaleByLevel(soldier.baseAttack, soldier.level, 2);
			}
			soldier.attack = soldier.baseAttack;
		}
		// Attack delay in ticks never drops below 12: a baseDelay of 20 with a reduction of 10
		// still gives 12.
		soldier.attackDelay = soldier.baseDelay - soldier.delayReduction;
		if (soldier.attackDelay < 12) {
			soldier.attackDelay = 12;
		}
		// A projectileType above 0 makes fireAt launch a Bullet; 0 means the hit is instant or
		// delayed.
		if (typeId == 25) {
			soldier.projectileType = 1;
		} else if (typeId != 39 && typeId != 36) {
			soldier.projectileType = 0;
		} else {
			soldier.projectileType = 2;
		}
		this.actors.addElement(soldier);
		this.soldiers.addElement(soldier);
		int soldierX = soldier.getX() >> 8;
		int soldierY = soldier.getY() >> 8;
		// Half-size of the aura square, auraRange tiles plus half a tile: 60 pixels for range 1
		// with 40-pixel tiles.
		int areaHalfW = GameScene.tileWidth * soldier.auraRange + GameScene.tileWidth / 2;
		int areaHalfH = GameScene.tileHeight * soldier.auraRange + GameScene.tileHeight / 2;
		// share auras with soldiers standing in range
		for (int count = 0; count < this.soldiers.size(); count++) {
			Monster other = (Monster) this.soldiers.elementAt(count);
			if (other != soldier) {
				int otherX = other.getX() >> 8;
				int otherY = other.getY() >> 8;
				if (otherX >= soldierX - areaHalfW && otherX <= soldierX + areaHalfW && otherY >= soldierY - areaHalfH && otherY <= soldierY + areaHalfH) {
					if (other.auraId > 0) {
						// Each soldier has auras.length aura slots. An id goes into the first
						// empty slot unless the same id is met in an earlier slot, and
						// refreshStats then recomputes attack, crit and delay. The exchange runs
						// both ways: the new soldier gains its neighbour's aura and the neighbour
						// gains the new one.
						for (int auraSlot = 0; auraSlot < soldier.auras.length; auraSlot++) {
							if (soldier.auras[auraSlot] == 0) {
								soldier.auras[auraSlot] = other.auraId;
								this.refreshStats(soldier);
								break;
							}
							if (soldier.auras[auraSlot] == other.auraId) {
								break;
							}
						}
					}
					if (soldier.auraId > 0) {
						for (int auraSlot = 0; auraSlot < other.auras.length; auraSlot++) {
							if (other.auras[auraSlot] == 0) {
								other.auras[auraSlot] = soldier.auraId;
								this.refreshStats(other);
								break;
							}
							if (other.auras[auraSlot] == soldier.auraId) {
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Draws a non-negative integer with a strip font of frameCount equal glyphs, where the glyph
	 * for digit d starts at x = d * glyph width. Digits are collected least significant first and
	 * reversed, so 305 becomes 3, 0, 5, and glyphs are placed glyph width + 1 apart. The
	 * GameCanvas offsets are added here, which is why callers subtract them. Align 1 shifts x left
	 * by the digit count times the glyph width so the number ends at x.
	 */
	public static void drawNumber(Graphics graphics, int value, Bitmap2 image, int frameCount, int x, int y, int align) {
		Vector digits = new Vector<>();
		// Values 0 to 9 skip this loop and draw one glyph.
		for (; value >= 10; value /= 10) {
			int[] digit = new int[2];
			digit[0] = value % 10;
			digits.addElement(digit);
		}
		int[] lastDigit = new int[2];
		lastDigit[0] = value % 10;
		digits.addElement(lastDigit);
		int[] digitOrder = new int[digits.size()];
		for (int idx = 0; idx < digits.size(); idx++) {
			digitOrder[idx] = ((int[]) digits.elementAt(digits.size() - 1 - idx))[0];
		}
		int glyphW = image.getWidth() / frameCount;
		int glyphH = image.getHeight();
		if (align == 1) {
			x -= digitOrder.length * glyphW;
		}
		for (int i = digitOrder.length - 1; i >= 0; i--) {
			Graphics.drawRegion(graphics, image, GameCanvas.offsetX + x + (glyphW + 1) * i, GameCanvas.offsetY + y, glyphW * digitOrder[i], 0, glyphW, glyphH, 0);
		}
	}

	/**
	 * Applies every aura id of source to each other enemy in allEnemies. Each id reads its row of
	 * table 6, and only the first matching rule applies. Column 3 equal to 10 adds 10 to
	 * auraDodge, column 8 equal to 0 makes the enemy immune to soldier debuffs, column 6 equal to
	 * 25 raises health and maxHp, and column 7 equal to 40 speeds the enemy up.
	 */
	private void applyAuras(Unit source) {
		byte[] auraData = new byte[4];
		for (int i = 0; i < this.allEnemies.size(); i++) {
			auraData[3] = 0;
			auraData[2] = 0;
			auraData[1] = 0;
			auraData[0] = 0;
			Unit other = (Unit) this.allEnemies.elementAt(i);
			if (other != source) {
				for (int j = 0; j < source.auraIds.length; j++) {
					Item skillItem = this.dataTable.getItem(6, source.auraIds[j]);
					auraData[0] = (byte) skillItem.getInt(3);
					auraData[1] = (byte) skillItem.getInt(8);
					auraData[2] = (byte) skillItem.getInt(6);
					auraData[3] = (byte) skillItem.getInt(7);
					if (auraData[0] == 10) {
						other.auraDodge += auraData[0];
					} else if (auraData[1] == 0) {
						other.debuffImmune = true;
					} else if (auraData[2] == 25) {
						// maxHp is raised using the already-raised value: health 200 → 250,
						// then maxHp += 62.
						other.health = other.shownHealth += other.shownHealth * auraData[2] / 100;
						other.maxHp += other.shownHealth * auraData[2] / 100;
					} else if (auraData[3] == 40) {
						// Speed grows by 2 from 4 upward and by 1 below 4, capped at 8. Speed 3
						// becomes 4, and speed 7 becomes 9 and is cut to 8.
						if (other.speed >= 4) {
							other.speed += 2;
						} else {
							other.speed++;
						}
						if (other.speed > 8) {
							other.speed = 8;
						}
					}
				}
			}
		}
	}

	/**
	 * Settles a kill made by killer. Heroes below level 20 gain experience and may level up once.
	 * The enemy is then marked dead and inactive, and update removes it later. killCount and
	 * killBonus grow, and gold and goldBonus receive goldReward times the multiplier. Example: a
	 * reward of 30 with frenzyBoost on and a base multiplier of 1 pays 45.
	 */
	private void onEnemyKilled(Unit enemy, Monster killer) {
		float goldMultiplier;
		if (killer.kind == 1) {
			if (killer.level < 20) {
				float bonus = 0.0F;
				for (int i = 1; i < enemy.level; i++) {
					bonus += 0.3F;
				}
				if (enemy.rank == 1) {
					bonus += 1.0F;
				}
				if (GameCanvas.shopItem1Owned) {
					bonus += 1.0F;
				}
				if (this.frostBoost) {
					bonus += 0.5F;
				}
				// Experience is 480 * (bonus + 1), plus 240 with equipment in slot 2. bonus is 0.3
				// per enemy level above 1, +1 for rank 1, +1 with GameCanvas.shopItem1Owned and +0.5
				// while frostBoost is on. A level-3 rank-0 kill gives 480 * 1.6 = 768.
				float baseExp = 480.0F * (killer.equipmentIds[2] >= 0 ? bonus + 0.5F : bonus) + 480.0F;
				// Heroes up to level 10 get the full amount. Levels 11–15 get it all on difficulty
				// 2 or more, otherwise half. Above 15 they get it all on difficulty 3, half on
				// difficulty 2, otherwise a quarter.
				if (killer.level <= 10) {
					killer.experience = (int) (baseExp + killer.experience);
				} else if (killer.level > 10 && killer.level <= 15) {
					if (GameCanvas.difficulty >= 2) {
						killer.experience = (int) (baseExp + killer.experience);
					} else {
						killer.experience = (int) (baseExp / 2.0F + killer.experience);
					}
				} else if (GameCanvas.difficulty == 3) {
					killer.experience = (int) (baseExp + killer.experience);
				} else if (GameCanvas.difficulty == 2) {
					killer.experience = (int) (baseExp / 2.0F + killer.experience);
				} else {
					killer.experience = (int) (baseExp / 4.0F + killer.experience);
				}
				// The next level needs levelCost(level) * 480 experience, so level 1 needs 57 *
				// 480 = 27360. A kill grants at most one level, and leftover experience stays
				// stored.
				int levelUpExp = (int) (GameScene.levelCost(killer.level) * 480.0F);
				if (killer.experience >= levelUpExp) {
					killer.showUpArrow = true;
					killer.upgrading = true;
					killer.experience -= levelUpExp;
					// A level-up adds percentOf(level, growth) to baseDelay and multiplies
					// baseAttack by 1.21 in integer steps, so 200 becomes 242. It then adds
					// baseAttack * attackPercent / 100 on top of the current attack.
					killer.baseDelay += GameScene.percentOf(killer.level, killer.growth);
					killer.attackDelay = killer.baseDelay - killer.delayReduction;
					if (killer.attackDelay < 12) {
						killer.attackDelay = 12;
					}
					killer.baseAttack *= 121;
					killer.baseAttack /= 100;
					killer.attack += killer.baseAttack * killer.attackPercent / 100;
					killer.level++;
				}
			}
			// A hero with equipment in slot 2 and trainingMode on earns half gold.
			if (killer.equipmentIds[2] >= 0 && killer.trainingMode) {
				goldMultiplier = 0.5F;
			} else {
				goldMultiplier = 1.0F;
			}
		} else {
			goldMultiplier = 1.0F;
		}
		this.killCount++;
		enemy.alive = false;
		enemy.setActive(false);
		this.killBonus += enemy.scoreReward;
		if (this.frenzyBoost) {
			goldMultiplier += 0.5F;
		}
		this.gold = (int) (this.gold + enemy.goldReward * goldMultiplier);
		// goldBonus grows by the same multiplied reward as gold.
		float previousBonus = this.goldBonus;
		this.goldBonus = (int) (goldMultiplier * enemy.goldReward + previousBonus);
	}

	/**
	 * Recomputes attack, crit and attackDelay from the base values and the auras the soldier
	 * holds. Each aura id above 0 reads table 6: column 1 adds attack percent, column 2 adds crit
	 * and column 4 adds delay reduction. Example: baseAttack 100 with auras adding 10 and
	 * attackPercent 20 gives attack 130. The flat equipment attackBonus stays separate and is
	 * added per hit in dealDamage.
	 */
	private void refreshStats(Monster actor) {
		int delayBonus = 0;
		int critBonus = 0;
		int attackBonusSum = 0;
		for (int i = 0; i < actor.auras.length; i++) {
			if (actor.auras[i] > 0) {
				Item skillItem = this.dataTable.getItem(6, actor.auras[i]);
				int atkMod = skillItem.getInt(1);
				if (atkMod != 0) {
					attackBonusSum += atkMod;
				}
				int critMod = skillItem.getInt(2);
				if (critMod != 0) {
					critBonus += critMod;
				}
				int delayMod = skillItem.getInt(4);
				if (delayMod != 0) {
					delayBonus += delayMod;
				}
			}
		}
		actor.attack = actor.baseAttack + (attackBonusSum + actor.attackPercent) * actor.baseAttack / 100;
		actor.crit = (byte) (actor.baseCrit + critBonus);
		actor.attackDelay = actor.baseDelay - actor.delayReduction - delayBonus;
		if (actor.attackDelay < 12) {
			actor.attackDelay = 12;
		}
	}

	/**
	 * Starts (activate true) or ends (false) the effect of the hero skill in slot 0 or 1. Starting
	 * puts the skill on cooldown and, when hasRange is set, begins a timed run. update counts that
	 * run down and ends it by calling this method with false. The skill's cost field selects the
	 * effect group, and pierceType, curseType, slowType, splashType, poisonType and attackBoost
	 * carry its numbers.
	 */
	private void applySkillEffect(Monster soldier, int slot, boolean activate) {
		int tx = soldier.getX() >> 8;
		int ty = soldier.getY() >> 8;
		if (activate) {
			soldier.skills[slot].coolingDown = true;
			if (soldier.skills[slot].hasRange) {
				soldier.skills[slot].running = true;
			}
		}
		switch (soldier.skills[slot].cost) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				// Effects 1 to 9 hit at once every targetable enemy in enemies within 2.5 tiles of
				// the soldier, 100 pixels for 40-pixel tiles. Each hit deals pierceType percent of
				// attack plus attackBonus, so 200 at 150 percent deals 300. A successful curseType
				// roll sets the slow status in statuses row 0, which update ends after 80 ticks.
				if (activate) {
					byte dmgPercent = soldier.skills[slot].pierceType;
					byte slowChance = soldier.skills[slot].curseType;
					byte debuffKind = soldier.skills[slot].poisonType;
					for (int i = 0; i < this.enemies.size(); i++) {
						Unit enemy = (Unit) this.enemies.elementAt(i);
						if (enemy.targetable) {
							int ex = enemy.getX() >> 8;
							int ey = enemy.getY() >> 8;
							int rangeX = GameScene.tileWidth * 2 + GameScene.tileWidth / 2;
							int rangeY = GameScene.tileHeight * 2 + GameScene.tileHeight / 2;
							if (ex >= tx - rangeX && ex <= rangeX + tx && ey >= ty - rangeY && ey <= ty + rangeY) {
								enemy.health -= (soldier.attack + soldier.attackBonus) * dmgPercent / 100;
								enemy.shownHealth = enemy.health;
								if (enemy.shownHealth <= 0 && enemy.alive) {
									this.onEnemyKilled(enemy, soldier);
								}
								if (GameScene.rollChance(slowChance)) {
									enemy.statusActive = true;
									enemy.statuses[0][0] = 1;
								}
							}
						}
					}
				}
				break;
			case 10:
			case 11:
			case 12: {
				if (!activate) {
					soldier.attack = soldier.skills[slot].attackBoost[0];
					break;
				}
				// The unboosted attack is saved in attackBoost[0] and put back when the run ends;
				// meanwhile 100 with a 50 percent boost becomes 150.
				soldier.skills[slot].attackBoost[0] = soldier.attack;
				int bonusRate = soldier.skills[slot].attackBoost[1];
				int currentAttack = soldier.attack;
				soldier.attack = bonusRate * soldier.attack / 100 + currentAttack;
				break;
			}
			case 13:
			case 14:
			case 15: {
				// Effects 13–15 subtract slowType / 50 from delayReduction on activation and add
				// it back on revert. slowType 300 moves attackDelay by 6 ticks.
				int delayChange = soldier.skills[slot].slowType / 50;
				if (!activate) {
					soldier.delayReduction = delayChange + soldier.delayReduction;
					soldier.attackDelay = soldier.baseDelay - soldier.delayReduction;
				} else {
					soldier.delayReduction -= delayChange;
					soldier.attackDelay = soldier.baseDelay - soldier.delayReduction;
				}
				if (soldier.attackDelay < 12) {
					soldier.attackDelay = 12;
				}
				break;
			}
			case 16:
			case 17:
			case 18: {
				// splashType holds the crit points added while the skill runs and taken away when
				// it ends.
				byte critAdd = soldier.skills[slot].splashType;
				if (!activate) {
					soldier.crit -= critAdd;
					break;
				}
				soldier.crit = (byte) (critAdd + soldier.crit);
				break;
			}
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
				// Effects 19 to 30 swap in the skill's debuff type and chance, and ending the run
				// clears both to 0.
				if (!activate) {
					soldier.debuffType = 0;
					soldier.debuffChance = 0;
					break;
				}
				soldier.debuffType = soldier.skills[slot].poisonType;
				soldier.debuffChance = soldier.skills[slot].curseType;
				break;
			case 31:
			case 32:
			case 33:
				if (!activate) {
					soldier.skills[slot].xpBoost = 0;
					break;
				}
				// The xpBoost and goldBoost flags tell update which scene boost to clear when the
				// run ends.
				soldier.skills[slot].xpBoost = 1;
				this.frostBoost = true;
				break;
			case 34:
			case 35:
			case 36:
				if (!activate) {
					soldier.skills[slot].goldBoost = 0;
					break;
				}
				soldier.skills[slot].goldBoost = 1;
				this.frenzyBoost = true;
				break;
			default:
				break;
		}
	}

	/**
	 * Performs one attack by shooter on target. It turns the shooter toward the target and plays a
	 * sound. It then launches a Bullet, marks a delayed hit or hits at once, and finally applies
	 * the shooter's splash pattern to other ground enemies. The shooter stays not ready until
	 * update's attack timer reaches attackDelay.
	 */
	private void fireAt(Monster shooter, Unit target) {
		int sx = shooter.getX() >> 8;
		int sy = shooter.getY() >> 8;
		shooter.ready = false;
		int x1 = target.getX() >> 8;
		int y1 = target.getY() >> 8;
		if (shooter.attackShape == 0) {
			// Cross attackers use the facing from inAttackRange (1 up, 2 left, 3 down, 4 right) to
			// pick sequence 0 to 3.
			shooter.setSequenceIfChanged(shooter.facing - 1);
			if (shooter.typeId != 41 && shooter.typeId != 33 && shooter.typeId != 21) {
				GameCanvas.audio.play(1);
			} else {
				GameCanvas.audio.play(0);
			}
		} else {
			if (shooter.typeId != 25 && shooter.typeId != 39 && shooter.typeId != 36 && shooter.typeId != 47 && shooter.typeId != 86 && shooter.typeId != 108 && shooter.typeId != 104) {
				if (shooter.typeId != 45 && shooter.typeId != 30) {
					GameCanvas.audio.play(0);
				}
			} else {
				GameCanvas.audio.play(4);
			}
			// Ring attackers pick one of eight sequences, with screen y growing downward: 0 up, 1
			// up-left, 2 left, 3 down-left, 4 down, 5 down-right, 6 right, 7 up-right.
			if (x1 == sx) {
				if (y1 >= sy) {
					shooter.setSequenceIfChanged(4);
				} else {
					shooter.setSequenceIfChanged(0);
				}
			} else if (y1 == sy) {
				if (x1 >= sx) {
					shooter.setSequenceIfChanged(6);
				} else {
					shooter.setSequenceIfChanged(2);
				}
			} else if (x1 > sx) {
				if (y1 > sy) {
					shooter.setSequenceIfChanged(5);
				} else {
					shooter.setSequenceIfChanged(7);
				}
			} else if (x1 < sx) {
				if (y1 > sy) {
					shooter.setSequenceIfChanged(3);
				} else {
					shooter.setSequenceIfChanged(1);
				}
			}
		}
		if (shooter.projectileType > 0) {
			Bullet projectile = new Bullet(this.resourceFile);
			projectile.target = target;
			projectile.shooter = shooter;
			projectile.width = 48;
			projectile.height = 48;
			projectile.launched = false;
			projectile.alive = true;
			projectile.setSequence(0);
			projectile.setActive(true);
			projectile.targetPos[0] = target.getX() >> 8;
			projectile.targetPos[1] = target.getY() >> 8;
			int[] shooterPos = new int[]{ shooter.getX() >> 8, shooter.getY() >> 8 };
			int[] targetPos = new int[]{ target.getX() >> 8, target.getY() >> 8 };
			// Example: a shooter at (100, 100) and a target at (160, 180) are 100 apart, and the
			// angle is asin(80 / 100) = 53 degrees. At projectileSpeed 40 and 1x the flight takes
			// 2.5 frames, with a velocity of (24, 32) per frame.
			projectile.distance = (float) Math.hypot(Math.abs(targetPos[0] - shooterPos[0]), Math.abs(targetPos[1] - shooterPos[1]));
			int angle = (int) Math.toDegrees(Math.asin(Math.abs(targetPos[1] - shooterPos[1]) / projectile.distance));
			float steps = projectile.distance / (this.projectileSpeed * this.gameSpeed);
			if (steps < 1.0F) {
				steps = 1.0F;
			}
			// angle is measured clockwise from straight up: 90 is right, 180 down and 270 left.
			// The example above falls in quadrant 1 with angle 90 + 53 = 143.
			if (shooterPos[0] < targetPos[0]) {
				if (shooterPos[1] < targetPos[1]) {
					angle += 90;
					projectile.angle = angle;
					projectile.quadrant = 1;
					projectile.velocity[0] = (targetPos[0] - shooterPos[0]) / steps;
					projectile.velocity[1] = (targetPos[1] - shooterPos[1]) / steps;
				} else if (shooterPos[1] > targetPos[1]) {
					projectile.angle = 90 - angle;
					projectile.quadrant = 2;
					projectile.velocity[0] = (targetPos[0] - shooterPos[0]) / steps;
					projectile.velocity[1] = -(Math.abs(targetPos[1] - shooterPos[1]) / steps);
				} else if (shooterPos[1] == targetPos[1]) {
					projectile.angle = 90;
					projectile.quadrant = 1;
					projectile.velocity[0] = (targetPos[0] - shooterPos[0]) / steps;
					projectile.velocity[1] = 0.0F;
				}
			} else if (shooterPos[0] > targetPos[0]) {
				if (shooterPos[1] < targetPos[1]) {
					projectile.angle = 270 - angle;
					projectile.quadrant = 3;
					projectile.velocity[0] = -(Math.abs(targetPos[0] - shooterPos[0]) / steps);
					projectile.velocity[1] = (targetPos[1] - shooterPos[1]) / steps;
				} else if (shooterPos[1] > targetPos[1]) {
					angle += 270;
					projectile.angle = angle;
					projectile.quadrant = 4;
					projectile.velocity[0] = -(Math.abs(targetPos[0] - shooterPos[0]) / steps);
					projectile.velocity[1] = -(Math.abs(targetPos[1] - shooterPos[1]) / steps);
				} else if (shooterPos[1] == targetPos[1]) {
					projectile.angle = 270;
					projectile.quadrant = 4;
					projectile.velocity[0] = -(Math.abs(targetPos[0] - shooterPos[0]) / steps);
					projectile.velocity[1] = 0.0F;
				}
			} else if (shooterPos[0] == targetPos[0]) {
				if (shooterPos[1] < targetPos[1]) {
					projectile.angle = 180;
					projectile.velocity[0] = 0.0F;
					projectile.velocity[1] = (targetPos[1] - shooterPos[1]) / steps;
				} else {
					projectile.angle = 0;
					projectile.velocity[0] = 0.0F;
					projectile.velocity[1] = -(Math.abs(targetPos[1] - shooterPos[1]) / steps);
				}
			}
			// The Bullet starts two velocity steps ahead of the shooter; the * 100 and / 100
			// cancel out, so the example starts at (148, 164).
			projectile.setPosition((int) ((shooterPos[0] * 100 + projectile.velocity[0] * 2.0F * 100.0F) / 100.0F) << 8, (int) ((shooterPos[1] * 100 + projectile.velocity[1] * 2.0F * 100.0F) / 100.0F) << 8);
			if (projectile.image == null) {
				projectile.image = Bitmap2.create(projectile.width, projectile.height);
				projectile.canvas = projectile.image.getGraphics();
			}
			// render the sprite once, then bake it rotated into the projectile image
			Bitmap2 snapshot = Bitmap2.create(projectile.width, projectile.height);
			projectile.paintClipped(snapshot.getGraphics(), snapshot.getWidth() / 2, snapshot.getHeight() / 2, false, null);
			projectile.matrix.postRotate(projectile.angle, snapshot.getWidth() / 2, snapshot.getHeight() / 2);
			projectile.canvas.getCanvas().drawBitmap(snapshot.getBitmap(), projectile.matrix, null);
			this.effects.addElement(projectile);
			// A Bullet hit lowers health now but keeps shownHealth, and updateEffects settles
			// death or debuff when the Bullet arrives. Bullets stay unlaunched, and undrawn, until
			// update reaches the end of the shooter's attack animation.
			this.dealDamage(shooter, target, false);
		} else if (shooter.delayedHit) {
			this.dealDamage(shooter, target, false);
			shooter.hitPending = true;
			shooter.delayedTarget = target;
		} else {
			this.dealDamage(shooter, target, true);
		}
		// Splash hits go to enemies in enemies other than target and are applied at once. Units
		// flagged flying 1 are only in flyingEnemies, so they never take splash.
		if (shooter.splashType == 1) {
			// Type 1 hits the same half-tile-wide band between inner and outer range that
			// inAttackRange found in the shooter's facing.
			for (int i = 0; i < this.enemies.size(); i++) {
				Unit unit = (Unit) this.enemies.elementAt(i);
				if (unit.targetable && unit.alive && unit != target) {
					int ux = unit.getX() >> 8;
					int uy = unit.getY() >> 8;
					int outer = shooter.range[1] * GameScene.tileWidth;
					int inner = shooter.range[0] * GameScene.tileWidth;
					int halfTile = GameScene.tileWidth / 2;
					switch (shooter.facing) {
						case 1:
							if (ux >= sx - halfTile && ux <= sx + halfTile && uy >= sy - outer - halfTile && uy <= sy - inner - halfTile) {
								this.dealDamage(shooter, unit, true);
							}
							break;
						case 2:
							if (uy >= sy - halfTile && uy <= sy + halfTile && ux >= sx - outer - halfTile && ux <= sx - inner - halfTile) {
								this.dealDamage(shooter, unit, true);
							}
							break;
						case 3:
							if (ux >= sx - halfTile && ux <= sx + halfTile && uy >= sy + inner + halfTile && uy <= sy + outer + halfTile) {
								this.dealDamage(shooter, unit, true);
							}
							break;
						case 4:
							if (uy >= sy - halfTile && uy <= sy + halfTile && ux >= sx + inner + halfTile && ux <= sx + outer + halfTile) {
								this.dealDamage(shooter, unit, true);
							}
							break;
						default:
							break;
					}
				}
			}
			return;
		}
		// Type 2 hits a square 1.5 tiles around the shooter; type 4 below uses the same square
		// around the target.
		if (shooter.splashType == 2) {
			for (int i = 0; i < this.enemies.size(); i++) {
				Unit unit = (Unit) this.enemies.elementAt(i);
				if (unit.targetable && unit.alive && unit != target) {
					int ux = unit.getX() >> 8;
					int uy = unit.getY() >> 8;
					int aoeRadius = GameScene.tileWidth * 3 / 2;
					if (ux >= sx - aoeRadius && ux <= sx + aoeRadius && uy >= sy - aoeRadius && uy <= sy + aoeRadius) {
						this.dealDamage(shooter, unit, true);
					}
				}
			}
		} else if (shooter.splashType == 4) {
			for (int i = 0; i < this.enemies.size(); i++) {
				Unit unit = (Unit) this.enemies.elementAt(i);
				if (unit.targetable && unit.alive && unit != target) {
					int ux = unit.getX() >> 8;
					int uy = unit.getY() >> 8;
					int tx = target.getX() >> 8;
					int ty = target.getY() >> 8;
					int splashRadius = GameScene.tileWidth * 3 / 2;
					if (ux >= tx - splashRadius && ux <= tx + splashRadius && uy >= ty - splashRadius && uy <= ty + splashRadius) {
						this.dealDamage(shooter, unit, true);
					}
				}
			}
		} else if (shooter.splashType == 3) {
			// Type 3 hits units within 2 tiles of the shooter that share the target's exact x or y
			// pixel and lie within 2 tiles of the target: a cross through the target.
			for (int i = 0; i < this.enemies.size(); i++) {
				Unit unit = (Unit) this.enemies.elementAt(i);
				if (unit.targetable && unit.alive && unit != target) {
					int ux = unit.getX() >> 8;
					int uy = unit.getY() >> 8;
					int tx = target.getX() >> 8;
					int ty = target.getY() >> 8;
					int lineRadius = GameScene.tileWidth * 2;
					if (ux >= sx - lineRadius && ux <= sx + lineRadius && uy >= sy - lineRadius && uy <= sy + lineRadius && (ux >= tx - lineRadius
							&& ux <= tx + lineRadius && uy == ty || ux == tx && uy >= ty - lineRadius && uy <= ty + lineRadius)) {
						this.dealDamage(shooter, unit, true);
					}
				}
			}
		}
	}

	/**
	 * Applies one hit unless the target is dead or dodges at auraDodge percent. Damage is attack
	 * plus attackBonus scaled by groundDamage or airDamage, so 100 + 20 at 80 percent is 96. A
	 * crit replaces that with 130 percent of the unscaled sum, 156. Heavy armor then cuts it to a
	 * tenth, otherwise light armor halves it, and otherwise a parry only shows an effect; debuff
	 * type 10 may double the result. With applyNow false, the caller settles death later.
	 */
	private void dealDamage(Monster attacker, Unit target, boolean applyNow) {
		if (target.alive && !GameScene.rollChance(target.auraDodge)) {
			// A rank-1 enemy whose ability 7 is ready may stun every placed soldier. update counts
			// each stun up to 80 ticks, and the ability recharges over 400 ticks.
			if (target.rank == 1 && target.abilityState[0] == 7 && target.abilityReady && GameScene.rollChance(target.abilityChance)) {
				target.statuses[7][0] = 7;
				target.statusActive = true;
				target.abilityState[1] = 0;
				target.abilityReady = false;
				for (int i = 0; i < this.soldiers.size(); i++) {
					Monster stunnedSoldier = (Monster) this.soldiers.elementAt(i);
					stunnedSoldier.stunned = true;
					stunnedSoldier.stunTimer = 0;
				}
			}
			int rawDamage = attacker.attack + attacker.attackBonus;
			byte critChance = attacker.crit;
			int damage;
			if (target.flying == 0) {
				damage = rawDamage * attacker.groundDamage / 100;
			} else {
				damage = rawDamage * attacker.airDamage / 100;
			}
			if (GameScene.rollChance(critChance)) {
				damage = (attacker.attack + attacker.attackBonus) * 130 / 100;
			}
			if (GameScene.rollChance(target.heavyArmor)) {
				damage = (int) (damage * 0.1F);
				target.showEffect(2);
			} else if (GameScene.rollChance(target.lightArmor)) {
				damage = (int) (damage * 0.5F);
				target.showEffect(3);
			} else if (GameScene.rollChance(target.parry)) {
				target.showEffect(4);
			}
			int finalDamage = attacker.debuffType == 10 && GameScene.rollChance(attacker.debuffChance) ? damage * 2 : damage;
			target.health -= finalDamage;
			if (applyNow) {
				target.shownHealth = target.health;
				// onEnemyKilled only runs while alive is still true, so a kill is paid once.
				if (target.shownHealth <= 0 && target.alive) {
					this.onEnemyKilled(target, attacker);
				} else if (attacker.debuffType > 0 && !target.debuffImmune) {
					GameScene.applyDebuff(attacker, target);
				}
			}
		}
	}

	/**
	 * Levels a saved hero once if its experience reaches levelCost(level) * 480, the same
	 * threshold as in battle. The attack is first reduced by percentOf(level, growth) and then
	 * scaled by a growth-specific percent: growth 70 uses 121, 90 uses 119, 110 uses 118, and any
	 * other growth uses its own value. Example: attack 200, level 5, growth 90 gives 200 - 4 =
	 * 196, then 196 * 119 / 100 = 233.
	 */
	private static void upgradeSlot(SaveData slot) {
		int upgradeCost = (int) (GameScene.levelCost(slot.level) * 480.0F);
		if (slot.experience >= upgradeCost) {
			slot.experience -= upgradeCost;
			slot.attack -= GameScene.percentOf(slot.level, slot.growth);
			int currentAttack = slot.attack;
			byte percent = slot.growth;
			if (percent == 70) {
				percent = 121;
			} else if (percent == 90) {
				percent = 119;
			} else if (percent == 110) {
				percent = 118;
			}
			slot.attack = (int) (percent * currentAttack / 100 + 0.5F);
			slot.level++;
		}
	}

	/**
	 * Handles a build button press. For a hero slot, it starts a placement when the hero is
	 * affordable, not deployed and the touch is unused; if the hero is already deployed, it
	 * selects the placed soldier instead. For a soldier button, it starts a placement when gold
	 * covers soldierCosts[slotIdx]. Only the placement paths return true.
	 */
	private boolean selectSlot(int slotIdx, boolean heroSlot) {
		boolean selected = false;
		if (heroSlot) {
			SaveData slot = null;
			// If no entry has this slot, slot is left at the last entry scanned.
			for (int idx = 0; idx < GameCanvas.heroList.size(); idx++) {
				slot = (SaveData) GameCanvas.heroList.elementAt(idx);
				if (slot.slot == slotIdx) {
					break;
				}
			}
			if (slot != null) {
				// A hero's price is column 17 of the item in column 2 of its table 4 row.
				int price = this.dataTable.getItem(4, slot.id).getItem(2).getInt(17);
				if (this.gold >= price && !slot.deployed && !this.inputConsumed) {
					this.inputConsumed = true;
					this.actionPending = true;
					this.placing = true;
					this.addHintForSlot(slot.id, true);
					return true;
				}
				// The deployed-hero branch matches soldiers against selectedSlot, the button
				// index, which placeSoldier stored as each placed hero's slot.
				if (slot.deployed && !this.dragging && !this.inputConsumed) {
					this.inputConsumed = true;
					for (int i = 0; i < this.soldiers.size(); i++) {
						Monster soldier = (Monster) this.soldiers.elementAt(i);
						if (soldier.slot == this.selectedSlot) {
							this.selectedSoldier = soldier;
							this.selectedPos[0] = this.selectedSoldier.getX() >> 8;
							this.selectedPos[1] = this.selectedSoldier.getY() >> 8;
							this.dragging = true;
							this.selectionActive = true;
							this.inputConsumed = true;
						}
					}
					return selected;
				}
			}
			return selected;
		}
		if (this.gold >= this.soldierCosts[slotIdx]) {
			this.inputConsumed = true;
			this.actionPending = true;
			this.placing = true;
			// Soldier families sit three rows apart in table 0; handleInput places from the same
			// row when the placement completes.
			this.addHintForSlot(slotIdx * 3, false);
			selected = true;
		}
		return selected;
	}

	/**
	 * rect is x, y, width, height with exclusive edges, so the -1000 reset point never matches.
	 */
	private static boolean pointInRect(long[] point, int[] rect) {
		return point[0] > rect[0] && point[0] < rect[0] + rect[2] && point[1] > rect[1] && point[1] < rect[1] + rect[3];
	}

	/**
	 * Cost, in units of 480 experience, of going from level to level + 1: (level + 1) * 1700 / 750
	 * + 13 * (level + 1)^2, rounded. Level 1 gives 4.53 + 52 = 57, and level 10 gives 24.9 + 1573
	 * = 1598.
	 */
	public static int levelCost(int level) {
		int next = level + 1;
		return (int) (next * 1700.0F / 750.0F + 13.0F * next * next + 0.5F);
	}

	/**
	 * Takes map pixels and converts them into the fixed point MapManager expects.
	 */
	private static int tileAt(int x, int y) {
		return MapManager.tileAt(x << 8, y << 8);
	}

	/**
	 * Creates the FogOverlay preview shown while placing. It copies the unit's resource id, its
	 * attack shape (choosing sequence 6 or 12 as real soldiers do) and its inner and outer range.
	 * When isHero is true, index is a hero id read through column 2 of its table 4 row; otherwise
	 * it is a table 0 row.
	 */
	private void addHintForSlot(int index, boolean isHero) {
		if (isHero) {
			Item hintItem = this.dataTable.getItem(4, index).getItem(2);
			FogOverlay hint = new FogOverlay(this.resourceFile, (short) hintItem.getInt(0));
			hint.setActive(true);
			hint.advance(false);
			hint.attackShape = (byte) hintItem.getInt(10);
			if (hint.attackShape == 0) {
				hint.setSequence(6);
			} else {
				hint.setSequence(12);
			}
			hint.range[0] = hintItem.getInt(7);
			hint.range[1] = hintItem.getInt(8);
			this.hints.add(hint);
		} else {
			Item hintItem = this.dataTable.getItem(0, index);
			FogOverlay hint = new FogOverlay(this.resourceFile, (short) hintItem.getInt(0));
			hint.setActive(true);
			hint.advance(false);
			hint.attackShape = (byte) hintItem.getInt(10);
			if (hint.attackShape == 0) {
				hint.setSequence(6);
			} else {
				hint.setSequence(12);
			}
			hint.range[0] = hintItem.getInt(7);
			hint.range[1] = hintItem.getInt(8);
			this.hints.add(hint);
		}
	}

	/**
	 * Draws the three clouds at heights 50, 150 and 250 and moves each one by its speed. The
	 * clouds chain: cloud 0 starts once cloud 2 has moved past its own width, cloud 1 follows
	 * cloud 0 the same way, and cloud 2 follows cloud 1. If none is visible, a random one starts.
	 * A cloud more than 100 pixels past the right edge is hidden and parked one width left of the
	 * screen.
	 */
	private void drawClouds(Graphics graphics) {
		if (!this.cloudVisible[0] && this.cloudVisible[2] && this.cloudX[2] > this.cloudImages[2].getWidth()) {
			this.cloudSpeed[0] = MathUtil.randomBetween(1, 4);
			this.cloudVisible[0] = true;
		}
		if (!this.cloudVisible[1] && this.cloudVisible[0] && this.cloudX[0] > this.cloudImages[0].getWidth()) {
			this.cloudSpeed[1] = MathUtil.randomBetween(1, 4);
			this.cloudVisible[1] = true;
		}
		if (!this.cloudVisible[2] && this.cloudVisible[1] && this.cloudX[1] > this.cloudImages[1].getWidth()) {
			this.cloudSpeed[2] = MathUtil.randomBetween(1, 4);
			this.cloudVisible[2] = true;
		}
		if (!this.cloudVisible[0] && !this.cloudVisible[1] && !this.cloudVisible[2]) {
			int cloud = MathUtil.randomBelow(3);
			this.cloudVisible[cloud] = true;
			this.cloudSpeed[cloud] = MathUtil.randomBetween(1, 4);
		}
		if (this.cloudVisible[0]) {
			Graphics.drawImage(graphics, this.cloudImages[0], this.cloudX[0], 50, 0);
			this.cloudX[0] += this.cloudSpeed[0];
			if (this.cloudX[0] > GameCanvas.offsetX + GameCanvas.designWidth + 100) {
				this.cloudVisible[0] = false;
				this.cloudX[0] = -this.cloudImages[0].getWidth();
			}
		}
		if (this.cloudVisible[1]) {
			Graphics.drawImage(graphics, this.cloudImages[1], this.cloudX[1], 150, 0);
			this.cloudX[1] += this.cloudSpeed[1];
			if (this.cloudX[1] > GameCanvas.offsetX + GameCanvas.designWidth + 100) {
				this.cloudVisible[1] = false;
				this.cloudX[1] = -this.cloudImages[1].getWidth();
			}
		}
		if (this.cloudVisible[2]) {
			Graphics.drawImage(graphics, this.cloudImages[2], this.cloudX[2], 250, 0);
			this.cloudX[2] += this.cloudSpeed[2];
			if (this.cloudX[2] > GameCanvas.offsetX + GameCanvas.designWidth + 100) {
				this.cloudVisible[2] = false;
				this.cloudX[2] = -this.cloudImages[2].getWidth();
			}
		}
	}

	/**
	 * Tests whether attacker can hit target and, for cross attackers, stores the facing. Targets
	 * flagged flying 1 need hitsFlying, and untargetable targets are never in range. Range runs in
	 * tiles from range[0] (inner) to range[1] (outer), measured from the edge of the attacker's
	 * tile.
	 */
	private static boolean inAttackRange(Monster attacker, Unit target) {
		boolean inRange = false;
		if ((attacker.hitsFlying != 0 || target.flying != 1) && target.targetable) {
			int tx = target.getX() >> 8;
			int ty = target.getY() >> 8;
			int ax = attacker.getX() >> 8;
			int ay = attacker.getY() >> 8;
			int outer = attacker.range[1] * GameScene.tileWidth;
			int inner = attacker.range[0] * GameScene.tileWidth;
			// Shape 0 is a cross one tile wide; with range 0 to 2 and 40-pixel tiles, the upper
			// arm spans from 100 to 20 pixels above the attacker.
			if (attacker.attackShape == 0) {
				if (tx >= ax - GameScene.tileWidth / 2 && tx <= GameScene.tileWidth / 2 + ax) {
					if (ty >= ay - outer - GameScene.tileHeight / 2 && ty <= ay - inner - GameScene.tileHeight / 2) {
						attacker.facing = 1;
						inRange = true;
					} else if (ty >= ay + inner + GameScene.tileHeight / 2 && ty <= ay + outer + GameScene.tileHeight / 2) {
						attacker.facing = 3;
						inRange = true;
					}
				} else if (ty >= ay - GameScene.tileHeight / 2 && ty <= ay + GameScene.tileHeight / 2) {
					if (tx >= ax - outer - GameScene.tileWidth / 2 && tx <= ax - inner - GameScene.tileWidth / 2) {
						attacker.facing = 2;
						inRange = true;
					} else if (tx >= ax + inner + GameScene.tileWidth / 2 && tx <= ax + outer + GameScene.tileWidth / 2) {
						attacker.facing = 4;
						inRange = true;
					}
				}
			} else if (tx >= ax - outer - GameScene.tileWidth / 2 && tx <= ax + outer + GameScene.tileWidth / 2 && ty >= ay - outer - GameScene.tileHeight / 2
					&& ty <= outer + ay + GameScene.tileHeight / 2 && (tx <= ax - inner - GameScene.tileWidth / 2 || tx >= ax + inner + GameScene.tileWidth / 2
					|| ty <= ay - inner - GameScene.tileHeight / 2 || ty >= ay + inner + GameScene.tileHeight / 2)) {
				// Other shapes use a square ring: inside the outer square of range[1] tiles plus
				// half a tile and outside the inner one. The facing is left unchanged.
				inRange = true;
			}
		}
		return inRange;
	}

	/**
	 * Like pointInRect, but rect is relative to the screen centre, matching panels painted centred
	 * on screen.
	 */
	private static boolean pointInCenteredRect(long[] point, int[] rect) {
		return point[0] > GameCanvas.screenWidth / 2 + rect[0] && point[0] < GameCanvas.screenWidth / 2 + rect[0] + rect[2] && point[1] > GameCanvas.screenHeight / 2 + rect[1]
				&& point[1] < GameCanvas.screenHeight / 2 + rect[1] + rect[3];
	}

	/**
	 * Draws the help pages as a horizontal strip. Page k sits at k * designWidth plus slideOffset,
	 * and only the current page and its neighbours are drawn. Page 0 is the help image. Pages 1 to
	 * 5 show tipSprite sequences 0 to 4 with three text blocks each, and page 6 shows sequence 5
	 * with two, taken in order from the 17 entries of tutorialTexts. The panel on top shows
	 * sequence tutorialPage + 1.
	 */
	private void drawTutorial(Graphics graphics) {
		if (this.helpImage == null) {
			this.helpImage = Bitmap2.load("help");
		}
		int centerX = GameCanvas.designWidth / 2;
		int centerY = GameCanvas.designHeight / 2;
		// Passed as the clip area to each page's drawing.
		short[] clipRect = new short[]{ 0, 0, (short) GameCanvas.designWidth, (short) GameCanvas.designHeight };
		// The background is four images tiled two by two.
		Graphics.drawImage(graphics, this.backgroundImages[0], 0, GameCanvas.offsetY, 0);
		Graphics.drawImage(graphics, this.backgroundImages[1], this.backgroundImages[1].getWidth(), GameCanvas.offsetY, 0);
		Graphics.drawImage(graphics, this.backgroundImages[2], 0, GameCanvas.offsetY + this.backgroundImages[2].getHeight(), 0);
		Graphics.drawImage(graphics, this.backgroundImages[3], this.backgroundImages[3].getWidth(), GameCanvas.offsetY + this.backgroundImages[3].getHeight(), 0);
		int slideW = GameCanvas.designWidth;
		// The help image is page 0 and is drawn while page 0 or 1 is current.
		if (this.tutorialPage <= 1) {
			Graphics.drawRegion(graphics, this.helpImage, GameCanvas.offsetX + 0 + this.slideOffset, GameCanvas.offsetY + 0, 0, 0, this.helpImage.getWidth(), this.helpImage.getHeight(), 0, clipRect);
		}
		if (this.tutorialPage <= 2) {
			this.tipSprite.setSequence(0);
			this.tipSprite.paintClipped(graphics, this.slideOffset + centerX + slideW * 1, centerY, false, clipRect);
			for (int page = 0; page < 3; page++) {
				for (int line = 0; line < this.tutorialTexts[page].length; line++) {
					TextPainter.drawTextClipped(graphics, this.tutorialTexts[page][line], GameCanvas.offsetX + 260 + this.slideOffset + slideW * 1, GameCanvas.offsetY + 25 + page * 155 + line * 30, -1, clipRect);
				}
			}
		}
		if (this.tutorialPage > 0 && this.tutorialPage <= 3) {
			this.tipSprite.setSequence(1);
			this.tipSprite.paintClipped(graphics, this.slideOffset + centerX + slideW * 2, centerY, false, clipRect);
			for (int page = 0; page < 3; page++) {
				for (int line = 0; line < this.tutorialTexts[page + 3].length; line++) {
					TextPainter.drawTextClipped(graphics, this.tutorialTexts[page + 3][line], GameCanvas.offsetX + 260 + this.slideOffset + slideW * 2, GameCanvas.offsetY + 25 + page * 155 + line * 30, -1, clipRect);
				}
			}
		}
		if (this.tutorialPage >= 2 && this.tutorialPage <= 4) {
			this.tipSprite.setSequence(2);
			this.tipSprite.paintClipped(graphics, this.slideOffset + centerX + slideW * 3, centerY, false, clipRect);
			for (int page = 0; page < 3; page++) {
				for (int line = 0; line < this.tutorialTexts[page + 6].length; line++) {
					TextPainter.drawTextClipped(graphics, this.tutorialTexts[page + 6][line], GameCanvas.offsetX + 260 + this.slideOffset + slideW * 3, GameCanvas.offsetY + 25 + page * 155 + line * 30, -1, clipRect);
				}
			}
		}
		if (this.tutorialPage >= 3 && this.tutorialPage <= 5) {
			this.tipSprite.setSequence(3);
			this.tipSprite.paintClipped(graphics, this.slideOffset + centerX + slideW * 4, centerY, false, clipRect);
			for (int page = 0; page < 3; page++) {
				for (int line = 0; line < this.tutorialTexts[page + 9].length; line++) {
					TextPainter.drawTextClipped(graphics, this.tutorialTexts[page + 9][line], GameCanvas.offsetX + 260 + this.slideOffset + slideW * 4, GameCanvas.offsetY + 25 + page * 155 + line * 30, -1, clipRect);
				}
			}
		}
		if (this.tutorialPage >= 4 && this.tutorialPage <= 6) {
			this.tipSprite.setSequence(4);
			this.tipSprite.paintClipped(graphics, this.slideOffset + centerX + slideW * 5, centerY, false, clipRect);
			for (int page = 0; page < 3; page++) {
				for (int line = 0; line < this.tutorialTexts[page + 12].length; line++) {
					TextPainter.drawTextClipped(graphics, this.tutorialTexts[page + 12][line], GameCanvas.offsetX + 260 + this.slideOffset + slideW * 5, GameCanvas.offsetY + 25 + page * 155 + line * 30, -1, clipRect);
				}
			}
		}
		if (this.tutorialPage >= 5 && this.tutorialPage <= 7) {
			this.tipSprite.setSequence(5);
			this.tipSprite.paintClipped(graphics, this.slideOffset + centerX + slideW * 6, centerY, false, clipRect);
			for (int page = 0; page < 2; page++) {
				for (int line = 0; line < this.tutorialTexts[page + 15].length; line++) {
					TextPainter.drawTextClipped(graphics, this.tutorialTexts[page + 15][line], GameCanvas.offsetX + 260 + this.slideOffset + slideW * 6, GameCanvas.offsetY + 25 + page * 155 + line * 30, -1, clipRect);
				}
			}
		}
		this.panelSprite.setSequence(this.tutorialPage + 1);
		this.panelSprite.paintClipped(graphics, centerX, centerY, false, null);
	}

	/**
	 * Rolls the attacker's debuffChance. On success it starts status row debuffType - 1 with a
	 * zeroed timer, so types run from 1 to statuses.length. Types 6 and 7 also bite at once: 10
	 * percent of current health (300 becomes 270) or 5 percent of maxHp. update repeats these
	 * every 20 ticks, and shownHealth is not touched here.
	 */
	private static void applyDebuff(Monster attacker, Unit target) {
		if (target.alive && GameScene.rollChance(attacker.debuffChance)) {
			target.statusActive = true;
			target.statuses[attacker.debuffType - 1][0] = attacker.debuffType;
			target.statuses[attacker.debuffType - 1][1] = 0;
			switch (attacker.debuffType) {
				case 6:
					target.health = (int) (target.health - target.health * 0.1F);
					break;
				case 7:
					target.health = (int) (target.health - target.maxHp * 0.05F);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Road tiles for routes 0 to 3: any code except -1, 0, 97, 98 and 20 to 29.
	 */
	private static boolean isPathTile(int tile) {
		return tile != -1 && tile != 0 && tile != 98 && tile != 97 && (tile < 20 || tile >= 30);
	}

	/**
	 * Releases every sprite in the back, front, actor, draw and overlay lists, marking soldiers
	 * and enemies dead and detaching the actors. It then empties all of these lists together with
	 * the soldier and enemy lookup lists.
	 */
	private void clearActors() {
		for (int i = 0; i < this.backSprites.size(); i++) {
			((Sprite) this.backSprites.elementAt(i)).release();
		}
		for (int i = 0; i < this.frontSprites.size(); i++) {
			((Sprite) this.frontSprites.elementAt(i)).release();
		}
		for (int i = 0; i < this.actors.size(); i++) {
			Object actor = this.actors.elementAt(i);
			if (actor instanceof Unit) {
				Unit unit = (Unit) actor;
				unit.alive = false;
				unit.detach();
				unit.release();
			} else if (actor instanceof Monster) {
				Monster monster = (Monster) actor;
				monster.alive = false;
				monster.detach();
				monster.release();
			}
		}
		for (int i = 0; i < this.drawList.size(); i++) {
			Object drawItem = this.drawList.elementAt(i);
			if (drawItem instanceof Unit) {
				Unit unit = (Unit) drawItem;
				unit.alive = false;
				unit.release();
			} else if (drawItem instanceof Monster) {
				Monster monster = (Monster) drawItem;
				monster.alive = false;
				monster.release();
			}
		}
		for (int i = 0; i < this.overlaySprites.size(); i++) {
			((Sprite) this.overlaySprites.elementAt(i)).release();
		}
		this.soldiers.removeAllElements();
		this.allEnemies.removeAllElements();
		this.flyingEnemies.removeAllElements();
		this.enemies.removeAllElements();
		this.backSprites.removeAllElements();
		this.frontSprites.removeAllElements();
		this.actors.removeAllElements();
		this.overlaySprites.removeAllElements();
		this.drawList.removeAllElements();
	}

	/**
	 * Draws the quarter-scale minimap centred on screen, with a dot for each live soldier and
	 * enemy and a frame showing the camera view. The bitmap is built on first use from the 16 map
	 * tiles and dropped when the minimap closes, so each opening rebuilds it.
	 */
	private void drawMinimap(Graphics graphics) {
		if (this.minimap == null) {
			this.minimap = Bitmap2.create((int) (MapManager.mapPixelWidth * 0.25F), (int) (MapManager.mapPixelHeight * 0.25F));
			this.minimapCanvas = this.minimap.getGraphics();
			for (int tileY = 0; tileY < 4; tileY++) {
				for (int tileX = 0; tileX < 4; tileX++) {
					this.drawMatrix.reset();
					this.drawMatrix.setScale(0.25F, 0.25F);
					// Tiles are offset by the size of the tile in column 0 of their row, so all
					// tiles are treated as the same size.
					this.drawMatrix.postTranslate(this.mapTiles[tileY].getWidth() / 4 * tileX, this.mapTiles[tileY].getHeight() / 4 * tileY);
					this.minimapCanvas.getCanvas().drawBitmap(this.mapTiles[tileY * 4 + tileX].getBitmap(), this.drawMatrix, null);
				}
			}
		}
		int mapX = GameCanvas.screenWidth / 2 - this.minimap.getWidth() / 2;
		int mapY = GameCanvas.screenHeight / 2 - this.minimap.getHeight() / 2;
		Graphics.drawImage(graphics, this.minimap, mapX, mapY, 0);
		for (int i = 0; i < this.actors.size(); i++) {
			Object actor = this.actors.elementAt(i);
			if (actor instanceof Monster) {
				Monster monster = (Monster) actor;
				if (monster.alive) {
					// Kind-0 soldiers and rank-0 enemies each get their own colour, and heroes and
					// other ranks another; positions are divided by 4 to match the minimap scale.
					int color = monster.kind == 0 ? -16776961 : -10549590;
					Graphics.fillArc(graphics, (monster.getX() >> 8) / 4 + mapX, mapY + (monster.getY() >> 8) / 4, 4, 4, 0, 360, color);
				}
			} else if (actor instanceof Unit) {
				Unit unit = (Unit) actor;
				if (unit.alive) {
					int color = unit.rank == 0 ? -65536 : -16777216;
					Graphics.fillArc(graphics, (unit.getX() >> 8) / 4 + mapX, mapY + (unit.getY() >> 8) / 4, 4, 4, 0, 360, color);
				}
			}
		}
		if (this.arrowImage == null) {
			this.arrowImage = Bitmap2.load("Arrow");
		}
		GameScreen.drawBorderSprites(graphics, this.arrowImage, GameCanvas.screenWidth / 2 - this.minimap.getWidth() / 2, GameCanvas.screenHeight / 2 - this.minimap.getHeight() / 2);
		Graphics.setClip(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(-16777216);
		int mapPixelW = MapManager.mapPixelWidth;
		int mapPixelH = MapManager.mapPixelHeight;
		int startX = GameCanvas.screenWidth / 2 - mapPixelW / 4 / 2;
		int startY = GameCanvas.screenHeight / 2 - mapPixelH / 4 / 2;
		// Four nested rectangles one pixel apart draw a 4-pixel frame around the map.
		graphics.getCanvas().drawRect(startX, startY, mapPixelW / 4 + startX, mapPixelH / 4 + startY, paint);
		graphics.getCanvas().drawRect(startX - 1, startY - 1, startX + 1 + mapPixelW / 4, startY + 1 + mapPixelH / 4, paint);
		graphics.getCanvas().drawRect(startX - 2, startY - 2, startX + 2 + mapPixelW / 4, startY + 2 + mapPixelH / 4, paint);
		graphics.getCanvas().drawRect(startX - 3, startY - 3, startX + 3 + mapPixelW / 4, startY + 3 + mapPixelH / 4, paint);
		paint.setColor(-1);
		// The camera frame is cameraOffset and the screen size, both divided by 4.
		graphics.getCanvas().drawRect(this.cameraOffset[0] / 4 + mapX, this.cameraOffset[1] / 4 + mapY, this.cameraOffset[0] / 4 + mapX + GameCanvas.screenWidth / 4, this.cameraOffset[1] / 4 + mapY + GameCanvas.screenHeight / 4, paint);
		graphics.getCanvas().drawRect(this.cameraOffset[0] / 4 + mapX - 1, this.cameraOffset[1] / 4 + mapY - 1, this.cameraOffset[0] / 4 + mapX - 1 + GameCanvas.screenWidth / 4 + 2,
				this.cameraOffset[1] / 4 + mapY - 1 + GameCanvas.screenHeight / 4 + 2, paint);
	}

	/**
	 * Turns the current touch into actions; update calls it on frames without a pending shop
	 * choice. A held touch is processed on every frame: its first event fixes pointerDown, the
	 * latest sets pointerNow, and inputConsumed lets only the first matching action fire. Lifting
	 * the finger completes a pending placement or soldier selection and resets the pointers to
	 * -1000. Branches run in priority order: help pages, scripted tutorial, result screen, shop,
	 * minimap, HUD buttons, soldier popup, then panning.
	 */
	private void handleInput() {
		if (this.tutorialActive) {
			// A tilt starts a page slide: tiltDirection 1 goes back a page and -1 goes forward,
			// within pages 0 to 6.
			if (!this.slideLeftFlag && !this.slideRightFlag) {
				if (MainMidlet.tiltDirection == 1) {
					if (this.tutorialPage != 0) {
						this.slideRightFlag = true;
					}
				} else if (MainMidlet.tiltDirection == -1 && this.tutorialPage != 6) {
					this.slideLeftFlag = true;
				}
			}
			if (this.slideLeftFlag) {
				// Slides move 50 pixels per frame until the offset reaches -(page + 1) *
				// designWidth. The page then changes and queued touches are dropped. No other
				// input runs while a slide is in progress.
				this.slideOffset -= 50;
				if (this.slideOffset < -(this.tutorialPage + 1) * GameCanvas.designWidth) {
					this.slideOffset = -(this.tutorialPage + 1) * GameCanvas.designWidth;
					this.tutorialPage++;
					this.slideLeftFlag = false;
					this.gameState.clearTouchEvents();
				}
				return;
			}
			if (this.slideRightFlag) {
				this.slideOffset += 50;
				if (this.slideOffset > -((this.tutorialPage - 1) * GameCanvas.designWidth)) {
					this.slideOffset = -((this.tutorialPage - 1) * GameCanvas.designWidth);
					this.tutorialPage--;
					this.slideRightFlag = false;
					this.gameState.clearTouchEvents();
				}
				return;
			}
		}
		boolean isTouching = this.gameState.isTouching();
		Vector touchEvents = this.gameState.getTouchEvents();
		if (!isTouching) {
			this.touchStarted = false;
			if (touchEvents != null && touchEvents.size() != 0) {
				this.gameState.clearTouchEvents();
				touchEvents.removeAllElements();
			}
			// On release, a pending placement checks the tile one tile up and left of the finger
			// and places the unit there. With no actors at all, the canPlaceSoldier check is
			// skipped.
			if (this.actionPending) {
				// 98 and 97 mark buildable tiles
				if (GameScene.tileAt((int) (this.pointerNow[0] - GameScene.tileWidth + this.cameraOffset[0]), (int) (this.pointerNow[1] - GameScene.tileHeight + this.cameraOffset[1])) == 98
						|| GameScene.tileAt((int) (this.pointerNow[0] - GameScene.tileWidth + this.cameraOffset[0]), (int) (this.pointerNow[1] - GameScene.tileHeight + this.cameraOffset[1])) == 97) {
					if (this.actors.size() == 0) {
						if (this.buildMode) {
							SaveData heroSlot = null;
							for (int scanIdx = 0; scanIdx < GameCanvas.heroList.size(); scanIdx++) {
								heroSlot = (SaveData) GameCanvas.heroList.elementAt(scanIdx);
								// Hero cards fill the rightmost slotCount buttons, so button b
								// maps to slot b - (5 - slotCount). With three heroes, buttons 2,
								// 3 and 4 map to slots 0, 1 and 2.
								if (heroSlot.slot == this.selectedSlot - (4 - (this.slotCount - 1))) {
									break;
								}
							}
							if (heroSlot != null) {
								Item spawnItem = this.dataTable.getItem(4, heroSlot.id).getItem(2);
								// Gold is charged and the hero marked deployed before it is
								// placed, so selectSlot afterwards treats this button as selecting
								// the placed soldier.
								this.gold -= heroSlot.cost;
								heroSlot.deployed = true;
								this.placeSoldier(spawnItem, this.pointerCell[0] - GameScene.tileWidth, this.pointerCell[1] - GameScene.tileHeight, this.selectedSlot, heroSlot.cost, heroSlot.id);
							}
						} else {
							Item spawnItem = this.dataTable.getItem(0, this.selectedSlot * 3);
							this.gold -= this.soldierCosts[this.selectedSlot];
							this.placeSoldier(spawnItem, this.pointerCell[0] - GameScene.tileWidth, this.pointerCell[1] - GameScene.tileHeight, this.selectedSlot, this.soldierCosts[this.selectedSlot], 0);
							// Placing the first soldier in the scripted tutorial advances it to
							// step 1.
							if (GameScene.tutorialMode) {
								this.tutorialStep = 1;
							}
						}
					} else if (GameScene.canPlaceSoldier) {
						if (this.buildMode) {
							SaveData heroSlot = null;
							for (int scanIdx = 0; scanIdx < GameCanvas.heroList.size(); scanIdx++) {
								heroSlot = (SaveData) GameCanvas.heroList.elementAt(scanIdx);
								if (heroSlot.slot == this.selectedSlot - (4 - (this.slotCount - 1))) {
									break;
								}
							}
							if (heroSlot != null) {
								Item spawnItem = this.dataTable.getItem(4, heroSlot.id).getItem(2);
								this.gold -= heroSlot.cost;
								heroSlot.deployed = true;
								this.placeSoldier(spawnItem, this.pointerCell[0] - GameScene.tileWidth, this.pointerCell[1] - GameScene.tileHeight, this.selectedSlot, heroSlot.cost, heroSlot.id);
							}
						} else {
							Item spawnItem = this.dataTable.getItem(0, this.selectedSlot * 3);
							this.gold -= this.soldierCosts[this.selectedSlot];
							this.placeSoldier(spawnItem, this.pointerCell[0] - GameScene.tileWidth, this.pointerCell[1] - GameScene.tileHeight, this.selectedSlot, this.soldierCosts[this.selectedSlot], 0);
						}
					}
				}
				// Whether or not a unit was placed, the placement state and previews are cleared
				// and the HUD shown again.
				this.hudVisible = true;
				this.actionPending = false;
				this.selectedSlot = 0;
				this.placing = false;
				for (int hintIdx = 0; hintIdx < this.hints.size(); hintIdx++) {
					((FogOverlay) this.hints.elementAt(hintIdx)).release();
				}
				this.hints.removeAllElements();
			}
			// A press that began on a soldier selects, on release, the soldier standing exactly at
			// pointerCell, unless that soldier is upgrading or another one is already selected.
			if (this.placeDragActive) {
				this.placeDragActive = false;
				for (int dragIdx = 0; dragIdx < this.soldiers.size(); dragIdx++) {
					Monster soldier = (Monster) this.soldiers.elementAt(dragIdx);
					if (soldier.getX() >> 8 == this.pointerCell[0] && soldier.getY() >> 8 == this.pointerCell[1] && !this.inputConsumed && !soldier.upgrading && !this.dragging) {
						this.selectedSoldier = soldier;
						this.inputConsumed = true;
						this.selectedPos[0] = this.selectedSoldier.getX() >> 8;
						this.selectedPos[1] = this.selectedSoldier.getY() >> 8;
						this.dragging = true;
						this.selectionActive = true;
						break;
					}
				}
			}
			if (this.tutorialActive) {
				this.slideStart = this.slideOffset;
				// Swipes on the help pages: a drag of more than 1 pixel to the right goes back a
				// page, and more than 10 pixels to the left goes forward.
				if (!this.slideRightFlag && this.pointerNow[0] - this.pointerDown[0] > 1L && this.tutorialPage != 0) {
					this.slideRightFlag = true;
				} else if (!this.slideLeftFlag && this.pointerNow[0] - this.pointerDown[0] < -10L && this.tutorialPage != 6) {
					this.slideLeftFlag = true;
				}
			}
			// Resets for the next touch; -1000 keeps every button test false until new events
			// arrive.
			this.inputConsumed = false;
			this.cameraDragging = false;
			this.pointerPrev[1] = -1000L;
			this.pointerPrev[0] = -1000L;
			this.pointerDown[1] = -1000L;
			this.pointerDown[0] = -1000L;
			this.pointerNow[1] = -1000L;
			this.pointerNow[0] = -1000L;
		} else if (isTouching) {
			if (!this.touchStarted && touchEvents != null && touchEvents.size() > 0) {
				this.touchStarted = true;
				// pointerPrev and pointerDown share one array until a pan replaces pointerPrev.
				this.pointerPrev = this.pointerDown = (long[]) touchEvents.elementAt(0);
			}
			// Coordinates that are not positive mean no touch point has been read yet.
			if (this.pointerDown[0] > 0L || this.pointerDown[1] > 0L) {
				if (touchEvents != null && touchEvents.size() > 1) {
					this.pointerNow = (long[]) touchEvents.lastElement();
				} else {
					this.pointerNow = this.pointerDown;
				}
				if (GameScene.tutorialMode) {
					// Stage 0: each new touch shows the next of five explanations, and after the
					// fifth the tutorial moves to stage 1 with the build explanation.
					if (this.tutorialStage == 0 && !this.inputConsumed) {
						this.inputConsumed = true;
						this.tutorialStep++;
						if (this.tutorialStep == 1) {
							this.tutorialLines = TextPainter.wrapText("It is Pause button. Under pause, you can put soldiers on the map, and also let them upgrade. ", 600);
						} else if (this.tutorialStep == 2) {
							this.tutorialLines = TextPainter.wrapText("If you feel the game speed is too slow, please press |this key to accelerate.", 600);
						} else if (this.tutorialStep == 3) {
							this.tutorialLines = TextPainter.wrapText("This is a mini map.", 600);
						} else if (this.tutorialStep == 4) {
							this.tutorialLines = TextPainter.wrapText("The gold is for build soldiers and level up them. If |there is no enough gold, you can buy some from |shop. Increse gold by pressing the gold icon.", 600);
						} else if (this.tutorialStep == 5) {
							this.tutorialLines = TextPainter.wrapText("Whe Base has not any HP, your challenge is failed. |But you can buy 'DEFENCE' to recover HP by clicking |the icon.", 600);
						}
						if (this.tutorialStep > 5) {
							this.tutorialStage = 1;
							this.tutorialStep = 0;
							this.tutorialLines = TextPainter.wrapText("Click and pull it to build a soldier. Available building |area is shown in blue. Every kind of soldier has his |own attack scope. The blue part under the soldier's |feet is attack scope.", 600);
						}
					} else if (this.tutorialStage == 1) {
						// Stage 1 accepts only the scripted actions: press build button 0, select
						// the placed soldier, upgrade it, then tap once more to end the tutorial
						// and restart the battle.
						if (this.tutorialStep == 0) {
							if (!this.selectionActive && GameScene.pointInRect(this.pointerDown, this.buildButtonRects[0])) {
								this.dragging = false;
								this.selectionActive = false;
								this.selectedSlot = 0;
								this.selectSlot(this.selectedSlot, false);
							}
						} else {
							if (this.tutorialStep == 1) {
								for (int i = 0; i < this.soldiers.size(); i++) {
									Sprite soldierSprite = (Monster) this.soldiers.elementAt(i);
									int soldierScreenX = (soldierSprite.getX() >> 8) - this.cameraOffset[0];
									int soldierScreenY = (soldierSprite.getY() >> 8) - this.cameraOffset[1];
									if (this.pointerDown[0] > soldierScreenX - GameScene.tileWidth && this.pointerDown[0] <= soldierScreenX + GameScene.tileWidth && this.pointerDown[1] > soldierScreenY - GameScene.tileHeight
											&& this.pointerDown[1] <= soldierScreenY + GameScene.tileHeight) {
										for (int selIdx = 0; selIdx < this.soldiers.size(); selIdx++) {
											Monster soldier = (Monster) this.soldiers.elementAt(selIdx);
											if (soldier.getX() >> 8 == this.pointerCell[0] && soldier.getY() >> 8 == this.pointerCell[1] && !this.inputConsumed && !soldier.upgrading && !this.dragging) {
												this.selectedSoldier = soldier;
												this.inputConsumed = true;
												this.selectedPos[0] = this.selectedSoldier.getX() >> 8;
												this.selectedPos[1] = this.selectedSoldier.getY() >> 8;
												this.dragging = true;
												this.selectionActive = true;
												this.tutorialStep = 2;
												this.tutorialLines = TextPainter.wrapText("Sell the soldier to press the gold icon. Level up the |soldier to click the arrowhead. Different kinds of |soldiers show different price.", 600);
												this.tutorialLinesExtra = TextPainter.wrapText("After upgrade, soldiers' attack and attack range will |be improved and enlarged. Each soldier can be |upgraded twice. Please click this soldier.", 600);
												return;
											}
										}
										return;
									}
								}
								return;
							}
							if (this.tutorialStep == 2) {
								// Upgrade area of the popup: 10 to 80 pixels right of the soldier
								// and within 60 pixels vertically, for soldiers below level 3
								// whose upgrade can be paid for.
								int popX = (this.selectedSoldier.getX() >> 8) - this.cameraOffset[0];
								int popY = (this.selectedSoldier.getY() >> 8) - this.cameraOffset[1];
								if (this.selectedSoldier.level != 3 && this.pointerNow[0] > popX + 10) {
									if (this.pointerNow[0] < popX + 80 && this.pointerNow[1] > popY - 60 && this.pointerNow[1] < popY + 60 && this.gold >= this.selectedSoldier.upgradeCost && this.selectedSoldier.level < 3) {
										this.gold -= this.selectedSoldier.upgradeCost;
										this.selectedSoldier.upgrading = true;
										this.dragging = false;
										this.selectionActive = false;
										this.tutorialStep = 3;
										this.inputConsumed = true;
									}
								}
							} else if (this.tutorialStep == 3 && !this.inputConsumed) {
								this.inputConsumed = true;
								GameScene.tutorialMode = false;
								this.resetBattle();
							}
						}
					}
				} else if (!GameScene.victory && !this.defeatFlag || this.inputConsumed) {
					// While the battle runs, every touch comes here. After victory or defeat, only
					// the first press of a touch reaches the result branch below; later frames of
					// that touch enter with inputConsumed set and fail this test, so they do
					// nothing.
					if (!GameScene.victory && !this.defeatFlag) {
						if (this.tutorialActive && !this.slideLeftFlag && !this.slideRightFlag) {
							// The help pages close from a 75-pixel square at the bottom-right of
							// the design area.
							if (this.pointerDown[0] > GameCanvas.screenWidth - GameCanvas.offsetX - 75 && this.pointerDown[0] < GameCanvas.screenWidth - GameCanvas.offsetX && this.pointerDown[1] > GameCanvas.screenHeight - GameCanvas.offsetY - 75
									&& this.pointerDown[1] < GameCanvas.screenHeight - GameCanvas.offsetY) {
								GameCanvas.audio.play(2);
								this.tutorialActive = false;
								this.shopPanel.setSequence(0);
								this.releaseHelpResources();
							}
						} else if (!this.tutorialActive && !this.shopPending) {
							// Shop buttons set panel sequences 1 to 4. Choices 1, 3 and 4 are
							// acted on by the next update through shopPending, while button 1 only
							// shows message 5.
							if (GameScene.shopOpen && !this.inputConsumed) {
								this.inputConsumed = true;
								if (GameScene.pointInCenteredRect(this.pointerDown, this.shopButtonRects[0])) {
									GameCanvas.audio.play(2);
									this.shopPanel.setSequence(1);
									this.shopChoice = 1;
									this.shopPending = true;
								} else if (GameScene.pointInCenteredRect(this.pointerDown, this.shopButtonRects[1])) {
									GameCanvas.audio.play(2);
									this.shopPanel.setSequence(2);
									MainMidlet.showMessage(5);
								} else if (GameScene.pointInCenteredRect(this.pointerDown, this.shopButtonRects[2])) {
									GameCanvas.audio.play(2);
									this.shopPanel.setSequence(3);
									this.shopChoice = 3;
									this.shopPending = true;
								} else if (GameScene.pointInCenteredRect(this.pointerDown, this.shopButtonRects[3])) {
									GameCanvas.audio.play(2);
									this.shopPanel.setSequence(4);
									this.shopChoice = 4;
									this.shopPending = true;
								}
							} else if (!GameScene.shopOpen) {
								// While the minimap is open, only its toggle and dragging on it
								// work. A drag moves the camera four pixels per minimap pixel,
								// since the map is drawn at a quarter of its size, and the camera
								// is clamped to the map.
								if (GameScene.minimapOpen) {
									if (GameScene.pointInRect(this.pointerDown, this.toggleRect) && !this.inputConsumed) {
										this.inputConsumed = true;
										boolean open;
										if (GameScene.minimapOpen) {
											open = false;
										} else {
											open = true;
										}
										GameScene.minimapOpen = open;
										// Closing drops the minimap bitmap so drawMinimap builds
										// it again next time.
										if (!open && this.minimap != null) {
											this.minimap = null;
										}
									}
									if (GameScene.pointInRect(this.pointerDown, this.minimapRect) && touchEvents != null && touchEvents.size() > 1) {
										this.cameraOffset[0] += (int) (this.pointerNow[0] - this.pointerPrev[0]) * 4;
										this.cameraOffset[1] += (int) (this.pointerNow[1] - this.pointerPrev[1]) * 4;
										if (this.cameraOffset[0] < 0) {
											this.cameraOffset[0] = 0;
										}
										if (this.cameraOffset[0] > MapManager.mapPixelWidth - this.sceneWidth) {
											this.cameraOffset[0] = MapManager.mapPixelWidth - this.sceneWidth;
										}
										if (this.cameraOffset[1] < 0) {
											this.cameraOffset[1] = 0;
										}
										if (this.cameraOffset[1] > MapManager.mapPixelHeight - this.sceneHeight) {
											this.cameraOffset[1] = MapManager.mapPixelHeight - this.sceneHeight;
										}
										this.pointerPrev = this.pointerNow;
									}
								} else {
									// HUD buttons are tested in order, and each one cancels any
									// soldier selection. Pause toggles pausing, menu opens the
									// shop paused, and the toggle opens the minimap paused. Speed
									// switches between 1x and 2x, mode switches between soldier
									// and hero cards, and the five build buttons call selectSlot.
									if (GameScene.pointInRect(this.pointerDown, this.pauseButtonRect) && !this.inputConsumed) {
										this.dragging = false;
										this.selectionActive = false;
										this.inputConsumed = true;
										GameScene.paused = !GameScene.paused;
										this.animTick = 0;
									} else if (GameScene.pointInRect(this.pointerDown, this.menuButtonRect) && !this.inputConsumed) {
										this.dragging = false;
										this.selectionActive = false;
										this.inputConsumed = true;
										GameScene.shopOpen = true;
										GameScene.paused = true;
										if (this.shopPanel != null) {
											this.shopPanel.setSequence(0);
										}
									} else if (GameScene.pointInRect(this.pointerDown, this.toggleRect) && !this.inputConsumed) {
										this.dragging = false;
										this.selectionActive = false;
										this.inputConsumed = true;
										GameScene.paused = true;
										GameScene.minimapOpen = !GameScene.minimapOpen;
									} else if (GameScene.pointInRect(this.pointerDown, this.speedButtonRect) && !this.inputConsumed) {
										this.dragging = false;
										this.selectionActive = false;
										this.inputConsumed = true;
										// fireAt divides by projectileSpeed * gameSpeed. Going to
										// 2x leaves projectileSpeed as it was, since it is
										// multiplied by the old speed of 1. Going back to 1x sets
										// it to 40, its value at the start.
										if (this.gameSpeed == 1) {
											this.projectileSpeed *= this.gameSpeed;
											this.gameSpeed = 2;
										} else {
											this.projectileSpeed = 40;
											this.gameSpeed = 1;
										}
									} else if (GameScene.pointInRect(this.pointerDown, this.modeButtonRect) && !this.inputConsumed) {
										this.dragging = false;
										this.selectionActive = false;
										this.inputConsumed = true;
										this.buildMode = !this.buildMode;
									} else if (GameScene.pointInRect(this.pointerDown, this.buildButtonRects[4]) && !this.selectionActive) {
										this.dragging = false;
										this.selectionActive = false;
										if (this.buildMode) {
											this.selectedSlot = 4;
											if (this.slotCount > 0) {
												this.selectSlot(this.selectedSlot - (4 - (this.slotCount - 1)), true);
											}
										} else {
											this.selectedSlot = 4;
											this.selectSlot(this.selectedSlot, false);
										}
									} else if (GameScene.pointInRect(this.pointerDown, this.buildButtonRects[3]) && !this.selectionActive) {
										this.dragging = false;
										this.selectionActive = false;
										if (this.buildMode) {
											this.selectedSlot = 3;
											if (this.slotCount >= 2) {
												this.selectSlot(this.selectedSlot - (4 - (this.slotCount - 1)), true);
											}
										} else {
											this.selectedSlot = 3;
											this.selectSlot(this.selectedSlot, false);
										}
									} else if (GameScene.pointInRect(this.pointerDown, this.buildButtonRects[2]) && !this.selectionActive) {
										this.dragging = false;
										this.selectionActive = false;
										if (this.buildMode) {
											this.selectedSlot = 2;
											if (this.slotCount >= 3) {
												this.selectSlot(this.selectedSlot - (4 - (this.slotCount - 1)), true);
											}
										} else {
											this.selectedSlot = 2;
											this.selectSlot(this.selectedSlot, false);
										}
									} else if (GameScene.pointInRect(this.pointerDown, this.buildButtonRects[1]) && !this.selectionActive) {
										this.dragging = false;
										this.selectionActive = false;
										if (this.buildMode) {
											this.selectedSlot = 1;
											if (this.slotCount >= 4) {
												this.selectSlot(this.selectedSlot - (4 - (this.slotCount - 1)), true);
											}
										} else {
											this.selectedSlot = 1;
											this.selectSlot(this.selectedSlot, false);
										}
									} else if (GameScene.pointInRect(this.pointerDown, this.buildButtonRects[0]) && !this.selectionActive) {
										this.dragging = false;
										this.selectionActive = false;
										if (this.buildMode) {
											this.selectedSlot = 0;
											if (this.slotCount >= 5) {
												this.selectSlot(this.selectedSlot - (4 - (this.slotCount - 1)), true);
											}
										} else {
											this.selectedSlot = 0;
											this.selectSlot(this.selectedSlot, false);
										}
									}
									// Gold item at the top of the screen: adds 2500 gold, uses up
									// one item and saves progress.
									if (!this.inputConsumed && this.pointerDown[0] >= GameCanvas.offsetX + 270 && this.pointerDown[0] < GameCanvas.offsetX + 270 + 80
											&& this.pointerDown[1] >= GameCanvas.offsetY && this.pointerDown[1] < GameCanvas.offsetY + 80 && GameCanvas.shopItem0Count > 0) {
										this.inputConsumed = true;
										this.gold += 2500;
										GameCanvas.shopItem0Count--;
										GameCanvas.audio.play(2);
										GameCanvas.saveProgress();
									} else if (!this.inputConsumed && this.pointerDown[0] >= GameCanvas.screenWidth - GameCanvas.offsetX - 300 - 50
											&& this.pointerDown[0] < GameCanvas.screenWidth - GameCanvas.offsetX - 300 + 40 && this.pointerDown[1] >= GameCanvas.offsetY
											&& this.pointerDown[1] < GameCanvas.offsetY + 80 && GameCanvas.shopItem2Count > 0 && this.baseHp < 50) {
										// Defence item: adds 10 base HP up to 50 when HP is below
										// 50, uses up one item and saves progress.
										this.inputConsumed = true;
										this.baseHp += 10;
										if (this.baseHp > 50) {
											this.baseHp = 50;
										}
										GameCanvas.shopItem2Count--;
										GameCanvas.audio.play(2);
										GameCanvas.saveProgress();
									}
									// With a soldier selected, a tap within 1.5 * touchRadius of
									// it goes to the popup; any other tap closes the selection.
									if (this.dragging && !this.inputConsumed && !this.cameraDragging) {
										this.inputConsumed = true;
										int popX = (this.selectedSoldier.getX() >> 8) - this.cameraOffset[0];
										int popY = (this.selectedSoldier.getY() >> 8) - this.cameraOffset[1];
										if (this.pointerNow[0] > popX - this.touchRadius * 3 / 2 && this.pointerNow[0] < this.touchRadius * 3 / 2 + popX
												&& this.pointerNow[1] > popY - this.touchRadius * 3 / 2 && this.pointerNow[1] < this.touchRadius * 3 / 2 + popY) {
											// Sell area: 20 to 105 pixels left of the soldier and
											// within 50 vertically; a totalCost of 300 returns
											// 100. The soldier is marked dead and update removes
											// it, and a hero is also marked not deployed so its
											// card works again.
											if (this.pointerNow[0] > popX - 105 && this.pointerNow[0] < popX - 20 && this.pointerNow[1] > popY - 50
													&& this.pointerNow[1] < popY + 50) {
												// sell the soldier for a third of its cost
												this.selectedSoldier.setActive(false);
												this.selectedSoldier.alive = false;
												for (int refundIdx = 0; refundIdx < GameCanvas.heroList.size(); refundIdx++) {
													SaveData refundSlot = (SaveData) GameCanvas.heroList.elementAt(refundIdx);
													if (this.selectedSoldier.kind == 1 && this.selectedSoldier.heroId == refundSlot.id) {
														refundSlot.deployed = false;
														break;
													}
												}
												this.dragging = false;
												this.selectionActive = false;
												this.gold += this.selectedSoldier.totalCost / 3;
												return;
											}
											// Hero skill buttons are 104-pixel squares to the
											// right of the selected position, skill 0 above and
											// skill 1 below. A skill that is not cooling down
											// starts through applySkillEffect.
											if (this.selectedSoldier.kind == 1) {
												if (this.selectedSoldier.skillIds[0] > 0 && this.pointerNow[0] > this.selectedPos[0] - this.cameraOffset[0]
														&& this.pointerNow[0] < this.selectedPos[0] - this.cameraOffset[0] + 104
														&& this.pointerNow[1] > this.selectedPos[1] - this.cameraOffset[1] - 104
														&& this.pointerNow[1] < this.selectedPos[1] - this.cameraOffset[1]) {
													System.out.println("Scene.PointLogic(\u653e\u6280\u80fd1)");
													if (!this.selectedSoldier.skills[0].coolingDown) {
														this.selectedSoldier.lockedSides[0] = true;
														this.applySkillEffect(this.selectedSoldier, 0, true);
														GameCanvas.audio.play(7);
														this.dragging = false;
														this.selectionActive = false;
													}
												}
												if (this.selectedSoldier.skillIds[1] > 0 && this.pointerNow[0] > this.selectedPos[0] - this.cameraOffset[0]
														&& this.pointerNow[0] < this.selectedPos[0] - this.cameraOffset[0] + 104
														&& this.pointerNow[1] > this.selectedPos[1] - this.cameraOffset[1]
														&& this.pointerNow[1] < this.selectedPos[1] - this.cameraOffset[1] + 104) {
													System.out.println("Scene.PointLogic(\u653e\u6280\u80fd2)"
															+ (int) this.selectedSoldier.skills[1].typeId);
													if (!this.selectedSoldier.skills[1].coolingDown) {
														this.selectedSoldier.lockedSides[1] = true;
														this.applySkillEffect(this.selectedSoldier, 1, true);
														GameCanvas.audio.play(7);
														this.dragging = false;
														this.selectionActive = false;
													}
												}
											} else {
												// Non-hero soldiers below level 3 upgrade when gold
												// covers upgradeCost; update completes the upgrade
												// after the upgrade animation.
												if (this.selectedSoldier.level != 3 && this.pointerNow[0] > popX + 10) {
													if (this.pointerNow[0] < popX + 80 && this.pointerNow[1] > popY - 60 && this.pointerNow[1] < popY + 60) {
														if (this.gold >= this.selectedSoldier.upgradeCost && this.selectedSoldier.level < 3) {
															this.gold -= this.selectedSoldier.upgradeCost;
															this.selectedSoldier.upgrading = true;
															this.dragging = false;
															this.selectionActive = false;
														}
														return;
													}
												}
												if (this.dragging) {
													this.dragging = false;
													this.selectionActive = false;
												}
											}
										} else if (this.dragging) {
											this.dragging = false;
											this.selectionActive = false;
										}
									} else {
										// With no selection or placement in progress, a press
										// within one tile of a soldier starts a select-on-release.
										// Otherwise, a touch with two or more events pans the
										// camera by the finger's movement, clamped to the map.
										if (!this.placeDragActive && this.hints.size() == 0 && !this.dragging && !this.cameraDragging) {
											for (int i = 0; i < this.soldiers.size(); i++) {
												Sprite soldierSprite = (Monster) this.soldiers.elementAt(i);
												int centerX = (soldierSprite.getX() >> 8) - this.cameraOffset[0];
												int centerY = (soldierSprite.getY() >> 8) - this.cameraOffset[1];
												if (this.pointerDown[0] > centerX - GameScene.tileWidth && this.pointerDown[0] <= centerX + GameScene.tileWidth
														&& this.pointerDown[1] > centerY - GameScene.tileHeight && this.pointerDown[1] <= centerY + GameScene.tileHeight) {
													this.placeDragActive = true;
													break;
												}
											}
										}
										if (!this.placeDragActive && isTouching && !this.inputConsumed && !this.placeDragActive && touchEvents != null && touchEvents.size() > 1) {
											this.cameraDragging = true;
											this.cameraOffset[0] -= (int) (this.pointerNow[0] - this.pointerPrev[0]);
											this.cameraOffset[1] -= (int) (this.pointerNow[1] - this.pointerPrev[1]);
											if (this.cameraOffset[0] < 0) {
												this.cameraOffset[0] = 0;
											}
											if (this.cameraOffset[0] > MapManager.mapPixelWidth - this.sceneWidth) {
												this.cameraOffset[0] = MapManager.mapPixelWidth - this.sceneWidth;
											}
											if (this.cameraOffset[1] < 0) {
												this.cameraOffset[1] = 0;
											}
											if (this.cameraOffset[1] > MapManager.mapPixelHeight - this.sceneHeight) {
												this.cameraOffset[1] = MapManager.mapPixelHeight - this.sceneHeight;
											}
											this.pointerPrev = this.pointerNow;
										}
									}
								}
							}
						}
					}
				} else {
					this.inputConsumed = true;
					// The next button only responds once the banner timer passes 65, after the
					// score panel has finished appearing.
					if (this.bannerTimer > 65 && GameScene.pointInCenteredRect(this.pointerDown, this.nextButtonRect)) {
						GameCanvas.audio.play(2);
						if (this.slotCount > 0) {
							// Experience reward per deck hero is finalScore divided by slotCount,
							// doubled on victory and doubled again with shopItem1Owned, and single
							// on defeat. A victory score of 3000 with three heroes gives each
							// 2000.
							int expReward;
							if (GameScene.victory) {
								if (GameCanvas.shopItem1Owned) {
									expReward = this.finalScore * 4 / this.slotCount;
								} else {
									expReward = this.finalScore * 2 / this.slotCount;
								}
							} else if (this.defeatFlag) {
								expReward = this.finalScore / this.slotCount;
							} else {
								expReward = 0;
							}
							for (int rewardIdx = 0; rewardIdx < GameCanvas.heroList.size(); rewardIdx++) {
								SaveData rewardSlot = (SaveData) GameCanvas.heroList.elementAt(rewardIdx);
								// Undeployed heroes take the reward directly. Deployed heroes
								// first copy their battle stats and equipment back into the save
								// entry, so experience and levels gained in battle are kept.
								if (rewardSlot.inDeck && !rewardSlot.deployed) {
									rewardSlot.experience += expReward;
									// upgradeSlot adds at most one level per call.
									GameScene.upgradeSlot(rewardSlot);
								}
								if (rewardSlot.inDeck && rewardSlot.deployed) {
									for (int soldierIdx = 0; soldierIdx < this.soldiers.size(); soldierIdx++) {
										Monster soldier = (Monster) this.soldiers.elementAt(soldierIdx);
										if (soldier.kind == 1 && rewardSlot.id == soldier.heroId) {
											rewardSlot.attack = soldier.baseAttack;
											rewardSlot.range = soldier.range[1];
											rewardSlot.speed = (byte) soldier.baseDelay;
											rewardSlot.experience = soldier.experience;
											rewardSlot.itemIds[0] = soldier.equipmentIds[0];
											rewardSlot.itemIds[1] = soldier.equipmentIds[1];
											rewardSlot.itemIds[2] = soldier.equipmentIds[2];
											rewardSlot.itemIds[3] = soldier.equipmentIds[3];
											rewardSlot.level = soldier.level;
											rewardSlot.experience += expReward;
											GameScene.upgradeSlot(rewardSlot);
											break;
										}
									}
								}
							}
						}
						GameCanvas.saveProgress();
						// Winning level 14 plays an ending chosen by which of heroes 3 to 6 are
						// unlocked; every other result returns to scene 12.
						if (GameCanvas.level == 14 && GameScene.victory) {
							BattleDialog.retryOnDefeat = true;
							if (((SaveData) GameCanvas.heroList.elementAt(3)).unlocked && ((SaveData) GameCanvas.heroList.elementAt(4)).unlocked && ((SaveData) GameCanvas.heroList.elementAt(5)).unlocked
									&& ((SaveData) GameCanvas.heroList.elementAt(6)).unlocked) {
								BattleDialog.endingId = 17;
							} else if (((SaveData) GameCanvas.heroList.elementAt(6)).unlocked) {
								BattleDialog.endingId = 16;
							} else {
								BattleDialog.endingId = 15;
							}
							GameCanvas.fadeToScene(16);
						} else {
							GameCanvas.fadeToScene(12);
						}
					}
				}
			}
		}
	}

	/**
	 * Composes the view into backdropBitmap and copies it to graphics. It fills the bitmap black,
	 * draws the 16 map tiles shifted by the camera, then draws the live visible actors in the
	 * order update sorted into drawOrder. drawOrder must describe the same drawList contents, so
	 * an update must come first.
	 */
	private void drawBackground(Graphics graphics) {
		this.blackPaint.setColor(-16777216);
		this.backdropCanvas.getCanvas().drawRect(0.0F, 0.0F, this.backdropBitmap.getWidth(), this.backdropBitmap.getHeight(), this.blackPaint);
		for (int tileY = 0; tileY < 4; tileY++) {
			for (int tileX = 0; tileX < 4; tileX++) {
				Graphics.drawImage(this.backdropCanvas, this.mapTiles[tileY * 4 + tileX], this.mapTiles[tileY].getWidth() * tileX - this.cameraOffset[0], this.mapTiles[tileY].getHeight() * tileY - this.cameraOffset[1], 0);
			}
		}
		// draw visible actors in depth-sorted order
		for (int i = 0; i < this.drawList.size(); i++) {
			Object entity = this.drawList.elementAt(GameScene.drawOrder[i][4]);
			if (entity instanceof Monster) {
				Monster monster = (Monster) entity;
				if (monster.alive) {
					monster.paintClipped(this.backdropCanvas, (monster.getX() >> 8) - this.cameraOffset[0], (monster.getY() >> 8) - this.cameraOffset[1], false, null);
				}
			} else if (entity instanceof Unit) {
				Unit unit = (Unit) entity;
				if (unit.alive) {
					unit.paintClipped(this.backdropCanvas, (unit.getX() >> 8) - this.cameraOffset[0], (unit.getY() >> 8) - this.cameraOffset[1], false, null);
				}
			}
		}
		this.drawMatrix.reset();
		this.drawMatrix.postTranslate(0.0F, 0.0F);
		graphics.getCanvas().save();
		graphics.getCanvas().drawBitmap(this.backdropBitmap.getBitmap(), this.drawMatrix, null);
		graphics.getCanvas().restore();
	}

	/**
	 * Tiles that routes 4 to 6 follow: codes 20 and above except 98, with 97 included.
	 */
	private static boolean isBuildableTile(int tile) {
		return tile != -1 && tile != 0 && tile != 98 && tile >= 20;
	}

	/**
	 * Sets up a battle once the map, tiles and data are loaded, at load step 96. It resets the
	 * battle state, lays out the HUD rectangles and reads the level's row of table 3. It then
	 * traces the routes, sets the first wave delay, and reads the soldier costs, difficulty
	 * bonuses and deck hero costs.
	 */
	private void initBattle() {
		if (GameScene.tutorialMode) {
			this.tutorialStage = 0;
			this.tutorialStep = 0;
		}
		// resetBattle reads mapTiles[0] and dataTable, so both must already be loaded.
		this.resetBattle();
		MapManager.cellScale = 1;
		this.sceneWidth = GameCanvas.screenWidth;
		this.sceneHeight = GameCanvas.screenHeight;
		this.touchRadius = 80;
		this.bannerSlide = this.sceneWidth / 2;
		this.pauseButtonRect[1] = 0;
		this.pauseButtonRect[0] = 0;
		this.pauseButtonRect[2] = this.pauseButtonRect[3] = this.iconSize;
		this.menuButtonRect[0] = 0;
		this.menuButtonRect[1] = this.sceneHeight - this.iconSize;
		this.menuButtonRect[2] = this.menuButtonRect[3] = this.iconSize;
		this.modeButtonRect[0] = this.sceneWidth - this.iconSize;
		this.modeButtonRect[1] = this.sceneHeight - 128 - 60;
		this.modeButtonRect[2] = this.iconSize;
		this.modeButtonRect[3] = 60;
		this.speedButtonRect[0] = this.iconSize;
		this.speedButtonRect[1] = this.sceneHeight - this.iconSize;
		this.speedButtonRect[2] = this.speedButtonRect[3] = this.iconSize;
		this.toggleRect[0] = this.iconSize * 2;
		this.toggleRect[1] = this.sceneHeight - this.iconSize;
		this.toggleRect[2] = this.toggleRect[3] = this.iconSize;
		this.minimapRect[0] = this.sceneWidth / 2 - (int) (MapManager.mapPixelWidth * 0.25F) / 2;
		this.minimapRect[1] = this.sceneHeight / 2 - (int) (MapManager.mapPixelHeight * 0.25F) / 2;
		this.minimapRect[2] = (int) (MapManager.mapPixelWidth * 0.25F);
		this.minimapRect[3] = (int) (MapManager.mapPixelHeight * 0.25F);
		for (int i = 0; i < 5; i++) {
			// Buttons step 94 pixels in from the right edge: index 4 at sceneWidth - 94 and index
			// 0 at sceneWidth - 470.
			this.buildButtonRects[i][0] = this.sceneWidth - 94 - (4 - i) * 94;
			this.buildButtonRects[i][1] = this.sceneHeight - 128;
			this.buildButtonRects[i][2] = 93;
			this.buildButtonRects[i][3] = 128;
		}
		// Row GameCanvas.level of table 3. Columns 0 to 13 are spawn tile pairs for seven routes,
		// where a negative value means unused. Column 14 is base HP, 15 gold, 17 the wave count,
		// 18 holy light and 19 night mode.
		Item battleConfig = this.dataTable.getItem(3, GameCanvas.level);
		this.maxWaves = battleConfig.getInt(17);
		this.baseHp = battleConfig.getInt(14);
		this.gold = battleConfig.getInt(15);
		if (battleConfig.getInt(18) == 1) {
			this.holyLightOn = true;
		}
		if (battleConfig.getInt(19) == 1) {
			this.nightMode = true;
		}
		this.goldBonus = this.gold;
		int[] spawnCoords = new int[2];
		for (int pathIdx = 0; pathIdx < 7; pathIdx++) {
			spawnCoords[0] = battleConfig.getInt(pathIdx * 2);
			spawnCoords[1] = battleConfig.getInt(pathIdx * 2 + 1);
			if (spawnCoords[0] >= 0 && spawnCoords[1] >= 0) {
				// Converts the spawn tile to its centre pixel: tile 3 with 40-pixel tiles gives
				// 140.
				spawnCoords[0] = spawnCoords[0] * GameScene.tileWidth + GameScene.tileWidth / 2 << 8;
				spawnCoords[1] = spawnCoords[1] * GameScene.tileHeight + GameScene.tileHeight / 2 << 8;
				int[] previous = new int[2];
				int[][] route = new int[150][2];
				route[0][0] = spawnCoords[0] >> 8;
				route[0][1] = spawnCoords[1] >> 8;
				int tileType = GameScene.tileAt(route[0][0], route[0][1]);
				int step = 0;
				// follow the road tiles until the base tile (99)
				while (tileType != 99) {
					// Each step looks at the current tile. Codes 11, 21 and 41 force a step up,
					// 12, 22 and 42 left, 13, 23 and 43 down, and 14, 24 and 44 right. Any other
					// tile tries its four neighbours in the order up, down, left, right, skipping
					// the one just left, and takes the first road tile (routes 0 to 3) or
					// buildable tile (routes 4 to 6).
					if (step != 0) {
						previous = route[step - 1];
					}
					int nextIdx = step + 1;
					int[] current = route[step];
					int[] next = new int[2];
					if (GameScene.tileAt(current[0], current[1]) != 11 && GameScene.tileAt(current[0], current[1]) != 21 && GameScene.tileAt(current[0], current[1]) != 41) {
						if (GameScene.tileAt(current[0], current[1]) != 12 && GameScene.tileAt(current[0], current[1]) != 22 && GameScene.tileAt(current[0], current[1]) != 42) {
							if (GameScene.tileAt(current[0], current[1]) != 13 && GameScene.tileAt(current[0], current[1]) != 23 && GameScene.tileAt(current[0], current[1]) != 43) {
								if (GameScene.tileAt(current[0], current[1]) != 14 && GameScene.tileAt(current[0], current[1]) != 24 && GameScene.tileAt(current[0], current[1]) != 44) {
									int aboveTile = 0;
									int belowTile = 0;
									int leftTile = 0;
									int rightTile;
									// At the first step previous is still (0, 0), so all four
									// neighbours are tested.
									if (previous[0] == 0 && previous[1] == 0) {
										aboveTile = GameScene.tileAt(current[0], current[1] - GameScene.tileHeight);
										belowTile = GameScene.tileAt(current[0], current[1] + GameScene.tileHeight);
										leftTile = GameScene.tileAt(current[0] - GameScene.tileWidth, current[1]);
										rightTile = GameScene.tileAt(current[0] + GameScene.tileWidth, current[1]);
									} else {
										if (current[0] != previous[0] || current[1] - GameScene.tileHeight != previous[1]) {
											aboveTile = GameScene.tileAt(current[0], current[1] - GameScene.tileHeight);
										}
										if (current[0] != previous[0] || current[1] + GameScene.tileHeight != previous[1]) {
											belowTile = GameScene.tileAt(current[0], current[1] + GameScene.tileHeight);
										}
										if (current[0] - GameScene.tileWidth != previous[0] || current[1] != previous[1]) {
											leftTile = GameScene.tileAt(current[0] - GameScene.tileWidth, current[1]);
										}
										if (current[0] + GameScene.tileWidth == previous[0] && current[1] == previous[1]) {
											rightTile = 0;
										} else {
											rightTile = GameScene.tileAt(current[0] + GameScene.tileWidth, current[1]);
										}
									}
									if (pathIdx >= 0 && pathIdx <= 3) {
										if (GameScene.isPathTile(aboveTile)) {
											next[0] = current[0];
											next[1] = current[1] - GameScene.tileHeight;
										} else if (GameScene.isPathTile(belowTile)) {
											next[0] = current[0];
											next[1] = current[1] + GameScene.tileHeight;
										} else if (GameScene.isPathTile(leftTile)) {
											next[0] = current[0] - GameScene.tileWidth;
											next[1] = current[1];
										} else if (GameScene.isPathTile(rightTile)) {
											next[0] = current[0] + GameScene.tileWidth;
											next[1] = current[1];
										}
									} else if (pathIdx >= 4 && pathIdx <= 6) {
										if (GameScene.isBuildableTile(aboveTile)) {
											next[0] = current[0];
											next[1] = current[1] - GameScene.tileHeight;
										} else if (GameScene.isBuildableTile(belowTile)) {
											next[0] = current[0];
											next[1] = current[1] + GameScene.tileHeight;
										} else if (GameScene.isBuildableTile(leftTile)) {
											next[0] = current[0] - GameScene.tileWidth;
											next[1] = current[1];
										} else if (GameScene.isBuildableTile(rightTile)) {
											next[0] = current[0] + GameScene.tileWidth;
											next[1] = current[1];
										}
									}
								} else {
									next[0] = current[0] + GameScene.tileWidth;
									next[1] = current[1];
								}
							} else {
								next[0] = current[0];
								next[1] = current[1] + GameScene.tileHeight;
							}
						} else {
							next[0] = current[0] - GameScene.tileWidth;
							next[1] = current[1];
						}
					} else {
						next[0] = current[0];
						next[1] = current[1] - GameScene.tileHeight;
					}
					route[nextIdx] = next;
					// The stop test reads the current waypoint, so the loop ends only after it has
					// also computed one waypoint past the base tile; a step with no qualifying
					// neighbour leaves that waypoint at (0, 0). A route must reach the base within
					// 148 steps for its terminator to fit in 150 rows.
					tileType = GameScene.tileAt(route[step][0], route[step][1]);
					step++;
				}
				// A (-1, -1) row closes the route.
				route[step + 1][1] = -1;
				route[step + 1][0] = -1;
				this.pathTable[pathIdx] = route;
			}
		}
		int levelItemIdx = 12;
		// Wave tables start at table 12 for level 0, one table per level up to table 26 for level
		// 14.
		switch (GameCanvas.level) {
			case 0:
				levelItemIdx = 12;
				break;
			case 1:
				levelItemIdx = 13;
				break;
			case 2:
				levelItemIdx = 14;
				break;
			case 3:
				levelItemIdx = 15;
				break;
			case 4:
				levelItemIdx = 16;
				break;
			case 5:
				levelItemIdx = 17;
				break;
			case 6:
				levelItemIdx = 18;
				break;
			case 7:
				levelItemIdx = 19;
				break;
			case 8:
				levelItemIdx = 20;
				break;
			case 9:
				levelItemIdx = 21;
				break;
			case 10:
				levelItemIdx = 22;
				break;
			case 11:
				levelItemIdx = 23;
				break;
			case 12:
				levelItemIdx = 24;
				break;
			case 13:
				levelItemIdx = 25;
				break;
			case 14:
				levelItemIdx = 26;
				break;
			default:
				break;
		}
		// Seconds before the first wave, converted to 50-millisecond frames: 5 becomes 100.
		this.waveTimer = this.dataTable.getItem(levelItemIdx, 0).getInt(3) * 1000 / 50;
		for (int i = 0; i < 5; i++) {
			Item costItem = this.dataTable.getItem(10, i);
			this.soldierCosts[i] = costItem.getInt(0);
		}
		for (int i = 0; i < 4; i++) {
			Item bonusItem = this.dataTable.getItem(11, i);
			this.attackBonus[i] = bonusItem.getInt(0);
			this.rangeBonus[i] = bonusItem.getInt(1);
			this.healthBonus[i] = bonusItem.getInt(2);
			this.speedBonus[i] = bonusItem.getInt(3);
			this.strengthBonus[i] = bonusItem.getInt(4);
		}
		// Costs are indexed by each hero's deck slot, and slotCount counts the deck heroes.
		this.slotCount = 0;
		for (int i = 0; i < GameCanvas.heroList.size(); i++) {
			SaveData slot = (SaveData) GameCanvas.heroList.elementAt(i);
			if (slot.inDeck) {
				this.slotCosts[slot.slot] = slot.cost;
				this.slotCount++;
			}
		}
	}

	/**
	 * Draws the HUD over the scene: pause, resource and item icons with their counters, the mode,
	 * menu, speed and minimap buttons, the build row, and the numbers for base HP, waves, gold and
	 * kills. It then draws the shop panel when the shop is open. Numbers go through drawNumber, so
	 * the coordinates passed to it subtract the GameCanvas offsets.
	 */
	private void drawHud(Graphics graphics) {
		if (this.hudSprite != null) {
			if (GameScene.paused) {
				// While paused, the pause icon shows sequence 7 every fifth frame and 18
				// otherwise; it stays on 18 while an overlay or the result is shown.
				this.animTick++;
				if (this.animTick % 5 == 0 && !GameScene.minimapOpen && !GameScene.victory && !this.defeatFlag && !GameScene.shopOpen && !MainMidlet.messagePending) {
					this.hudSprite.setSequence(7);
				} else {
					this.hudSprite.setSequence(18);
				}
			} else {
				this.hudSprite.setSequence(8);
			}
			this.hudSprite.paintClipped(graphics, this.iconSize / 2, this.iconSize / 2, false, null);
			this.hudSprite.setSequence(13);
			this.hudSprite.paintClipped(graphics, GameCanvas.offsetX + 100, this.iconSize / 2, false, null);
			this.hudSprite.setSequence(12);
			this.hudSprite.paintClipped(graphics, GameCanvas.screenWidth - GameCanvas.offsetX - 300 - 10, this.iconSize / 2, false, null);
			// Draws glyph 11 of the 13-glyph font, the one after the ten digits, in front of the
			// item count.
			Graphics.drawRegion(graphics, this.numberFont1, this.sceneWidth - GameCanvas.offsetX - 280 - 10 - 10, 10, this.numberFont1.getWidth() - this.numberFont1.getWidth() / 13 * 2, 0, this.numberFont1.getWidth() / 13, this.numberFont1.getHeight(), 0);
			GameScene.drawNumber(graphics, GameCanvas.shopItem2Count, this.numberFont1, 13, this.sceneWidth - GameCanvas.offsetX * 2 - 280 + 5 - 10, 10 - GameCanvas.offsetY, 0);
			this.hudSprite.setSequence(17);
			this.hudSprite.paintClipped(graphics, GameCanvas.screenWidth - 190 - 10, this.iconSize / 2, false, null);
			this.hudSprite.setSequence(14);
			this.hudSprite.paintClipped(graphics, GameCanvas.offsetX + 100 + 160 + 50, this.iconSize / 2, false, null);
			Graphics.drawRegion(graphics, this.numberFont1, GameCanvas.offsetX + 100 + 160 + 50 + 10 + 12, 10, this.numberFont1.getWidth() - this.numberFont1.getWidth() / 13 * 2, 0, this.numberFont1.getWidth() / 13, this.numberFont1.getHeight(), 0);
			GameScene.drawNumber(graphics, GameCanvas.shopItem0Count, this.numberFont1, 13, 347, 10 - GameCanvas.offsetY, 0);
			if (!this.buildMode) {
				this.hudSprite.setSequence(20);
			} else {
				this.hudSprite.setSequence(19);
			}
			this.hudSprite.paintClipped(graphics, this.sceneWidth - this.iconSize / 2, GameCanvas.screenHeight - 128 - 30, false, null);
			this.hudSprite.setSequence(16);
			this.hudSprite.paintClipped(graphics, this.iconSize / 2, GameCanvas.screenHeight - this.iconSize / 2, false, null);
			if (this.gameSpeed == 1) {
				this.hudSprite.setSequence(5);
			} else {
				this.hudSprite.setSequence(15);
			}
			this.hudSprite.paintClipped(graphics, this.iconSize * 3 / 2, GameCanvas.screenHeight - this.iconSize / 2, false, null);
			if (!GameScene.minimapOpen) {
				this.hudSprite.setSequence(9);
			} else {
				this.hudSprite.setSequence(10);
			}
			this.hudSprite.paintClipped(graphics, this.iconSize * 5 / 2, GameCanvas.screenHeight - this.iconSize / 2, false, null);
			if (this.buildMode) {
				for (int i = 0; i < GameCanvas.heroList.size(); i++) {
					SaveData displaySlot = (SaveData) GameCanvas.heroList.elementAt(i);
					if (displaySlot.inDeck) {
						// Deployed or unaffordable cards are painted after the dim colour is set,
						// and the colour is reset after each card.
						if (displaySlot.deployed || this.gold < this.slotCosts[displaySlot.slot]) {
							Graphics.setColor(-2013265920);
						}
						this.hudSprite.setSequence(6);
						// Hero slot slotCount - 1 lands on the rightmost button; with three
						// heroes, slot 0 sits two buttons to its left.
						this.hudSprite.paintClipped(graphics, this.sceneWidth - 47 - (this.slotCount - 1 - displaySlot.slot) * 94, GameCanvas.screenHeight - 64, false, null);
						if (this.cardSprites[displaySlot.slot] == null) {
							this.cardSprites[displaySlot.slot] = new Sprite(this.resourceFile, (short) (displaySlot.id + 65));
						}
						this.cardSprites[displaySlot.slot].paintClipped(graphics, this.sceneWidth - 47 - (this.slotCount - 1 - displaySlot.slot) * 94, GameCanvas.screenHeight - 64, false, null);
					}
					Graphics.setColor(-16777216);
				}
			} else if (GameScene.tutorialMode && this.tutorialStep <= 0) {
				// Soldier buttons run right to left: k = 0 is the rightmost button and shows
				// sequence and cost index 4.
				for (int k = 0; k < 5; k++) {
					this.hudSprite.setSequence(4 - k);
					this.hudSprite.paintClipped(graphics, this.sceneWidth - 47 - k * 94, GameCanvas.screenHeight - 64, false, null);
				}
			} else if (!GameScene.tutorialMode) {
				for (int k = 0; k < 5; k++) {
					if (this.gold < this.soldierCosts[4 - k]) {
						Graphics.setColor(-2013265920);
					}
					this.hudSprite.setSequence(4 - k);
					this.hudSprite.paintClipped(graphics, this.sceneWidth - 47 - k * 94, GameCanvas.screenHeight - 64, false, null);
					Graphics.setColor(-16777216);
				}
			}
			if (this.numberFont1 != null) {
				int glyphW = this.numberFont1.getWidth() / 13;
				GameScene.drawNumber(graphics, this.baseHp, this.numberFont2, 11, this.sceneWidth - GameCanvas.offsetX * 2 - 265 - 10, this.iconSize / 3 - GameCanvas.offsetY, 0);
				// Draws the last 20 pixels of numberFont2 between the current and total wave
				// numbers.
				Graphics.drawRegion(graphics, this.numberFont2, this.sceneWidth - 130 - 10, this.iconSize / 3, this.numberFont2.getWidth() - 20, 0, 20, this.numberFont2.getHeight(), 0);
				GameScene.drawNumber(graphics, this.currentWave, this.numberFont2, 11, this.sceneWidth - GameCanvas.offsetX - 95 - 35 - 11, this.iconSize / 3 - 4 - GameCanvas.offsetY, 1);
				GameScene.drawNumber(graphics, this.maxWaves, this.numberFont2, 11, this.sceneWidth - GameCanvas.offsetX - 110 - 10, this.iconSize / 3 + 4 - GameCanvas.offsetY, 0);
				if (this.buildMode) {
					for (int i = 0; i < GameCanvas.heroList.size(); i++) {
						SaveData displaySlot = (SaveData) GameCanvas.heroList.elementAt(i);
						if (displaySlot.inDeck) {
							if (!displaySlot.deployed && this.gold >= this.slotCosts[displaySlot.slot]) {
								GameScene.drawNumber(graphics, this.slotCosts[displaySlot.slot], this.numberFont1, 13, this.sceneWidth - GameCanvas.offsetX - 94 - (this.slotCount - 1 - displaySlot.slot) * 94 + 26, GameCanvas.screenHeight - GameCanvas.offsetY - 30, 0);
							} else {
								// Unaffordable or deployed cards show the font's last glyph in
								// place of a price.
								Graphics.drawRegion(graphics, this.numberFont1, this.sceneWidth - 94 - (this.slotCount - 1 - displaySlot.slot) * 94 + 26 + 13, GameCanvas.screenHeight - 30, this.numberFont1.getWidth() - glyphW, 0,
										glyphW, this.numberFont1.getHeight(), 0);
							}
						}
					}
				} else if (GameScene.tutorialMode && this.tutorialStep <= 0) {
					for (int k = 0; k < 5; k++) {
						if (this.gold >= this.soldierCosts[4 - k]) {
							// Prices below 100 are shifted 6 pixels right.
							if (this.soldierCosts[4 - k] < 100) {
								GameScene.drawNumber(graphics, this.soldierCosts[4 - k], this.numberFont1, 13, this.sceneWidth - 94 - k * 94 + 27 + 6 - GameCanvas.offsetX, GameCanvas.screenHeight - GameCanvas.offsetY - 30, 0);
							} else {
								GameScene.drawNumber(graphics, this.soldierCosts[4 - k], this.numberFont1, 13, this.sceneWidth - 94 - k * 94 + 27 - GameCanvas.offsetX, GameCanvas.screenHeight - GameCanvas.offsetY - 30, 0);
							}
						} else {
							Graphics.drawRegion(graphics, this.numberFont1, this.sceneWidth - 94 - k * 94 + 26 + 13, GameCanvas.screenHeight - 30, this.numberFont1.getWidth() - glyphW, 0, glyphW, this.numberFont1.getHeight(), 0);
						}
					}
				} else if (!GameScene.tutorialMode) {
					for (int k = 0; k < 5; k++) {
						if (this.gold >= this.soldierCosts[4 - k]) {
							if (this.soldierCosts[4 - k] < 100) {
								GameScene.drawNumber(graphics, this.soldierCosts[4 - k], this.numberFont1, 13, this.sceneWidth - 94 - k * 94 + 27 + 6 - GameCanvas.offsetX, GameCanvas.screenHeight - GameCanvas.offsetY - 30, 0);
							} else {
								GameScene.drawNumber(graphics, this.soldierCosts[4 - k], this.numberFont1, 13, this.sceneWidth - 94 - k * 94 + 27 - GameCanvas.offsetX, GameCanvas.screenHeight - GameCanvas.offsetY - 30, 0);
							}
						} else {
							Graphics.drawRegion(graphics, this.numberFont1, this.sceneWidth - 94 - k * 94 + 26 + 13, GameCanvas.screenHeight - 30, this.numberFont1.getWidth() - glyphW, 0, glyphW, this.numberFont1.getHeight(), 0);
						}
					}
				}
			}
			if (this.numberFont2 != null) {
				GameScene.drawNumber(graphics, this.gold, this.numberFont2, 11, 350, this.iconSize / 3 - GameCanvas.offsetY, 0);
				GameScene.drawNumber(graphics, this.killBonus, this.numberFont2, 11, 140, this.iconSize / 3 - GameCanvas.offsetY, 0);
			}
		}
		if (GameScene.shopOpen) {
			// The shop panel is created on the first opening, and update releases it when a choice
			// closes the shop.
			if (this.shopPanel == null) {
				this.shopPanel = new Sprite(this.resourceFile, (short) 77);
				this.shopPanel.setActive(true);
				this.shopPanel.advance(false);
				this.shopPanel.setSequence(0);
				this.shopPanel.collide(this.shopButtonRects[0], 1);
				this.shopPanel.collide(this.shopButtonRects[1], 2);
				this.shopPanel.collide(this.shopButtonRects[2], 3);
				this.shopPanel.collide(this.shopButtonRects[3], 4);
			}
			this.shopPanel.paintClipped(graphics, this.sceneWidth / 2, this.sceneHeight / 2, false, null);
		}
	}

	/**
	 * Percentage roll: false for a chance of 0 or below, otherwise true when
	 * MathUtil.randomBetween(0, 100) returns less than chance.
	 */
	private static boolean rollChance(int chance) {
		return chance > 0 && MathUtil.randomBetween(0, 100) < chance;
	}

	/**
	 * Draws and advances launched Bullets and settles their hits. A Bullet moves by its velocity
	 * each frame unless the game is paused or a placement is in progress. Once it is within 35
	 * pixels of its full flight distance, the target's shownHealth catches up with health. Then
	 * either onEnemyKilled runs, or the shooter's debuff is tried and the Bullet dies. Dead
	 * Bullets drop their images and are removed.
	 */
	private void updateEffects(Graphics graphics) {
		for (int i = 0; i < this.effects.size(); i++) {
			Bullet projectile = (Bullet) this.effects.elementAt(i);
			if (projectile.alive) {
				if (projectile.launched) {
					int[] pos = new int[]{ projectile.getX() >> 8, projectile.getY() >> 8 };
					Graphics.drawImage(graphics, projectile.image, pos[0] - projectile.image.getWidth() / 2 - this.cameraOffset[0], pos[1] - projectile.image.getHeight() / 2 - this.cameraOffset[1], 0);
					if (!GameScene.paused && !this.placing) {
						// Arrival is judged by distance from the shooter, not from the target's
						// current position, so the hit is settled even if the target has moved.
						if ((float) Math.hypot(Math.abs(pos[0] - (projectile.shooter.getX() >> 8)), Math.abs(pos[1] - (projectile.shooter.getY() >> 8)))
								>= projectile.distance - 35.0F) {
							projectile.target.shownHealth = projectile.target.health;
							if (projectile.target.shownHealth <= 0 && projectile.target.alive) {
								this.onEnemyKilled(projectile.target, projectile.shooter);
							} else {
								if (projectile.shooter.debuffType > 0 && !projectile.target.debuffImmune) {
									GameScene.applyDebuff(projectile.shooter, projectile.target);
								}
								projectile.alive = false;
							}
						} else {
							projectile.setPosition((int) (pos[0] + projectile.velocity[0]) << 8, (int) (pos[1] + projectile.velocity[1]) << 8);
						}
					}
				}
			} else {
				projectile.image = null;
				projectile.matrix = null;
				projectile.release();
				this.effects.remove(i);
			}
		}
	}

	/**
	 * Draws the scripted tutorial overlay for the current stage and step: a dark cover, the HUD
	 * icon being explained blinking in place, and the wrapped explanation lines. handleInput must
	 * set tutorialLines before steps 1 to 5 of stage 0 and step 0 of stage 1 are drawn, and
	 * tutorialLinesExtra before step 2 of stage 1.
	 */
	private void drawTutorialPanel(Graphics graphics) {
		int i = 0;
		switch (this.tutorialStage) {
			case 0:
				this.animFrame++;
				if (this.animFrame > 10) {
					this.animFrame = 0;
				}
				switch (this.tutorialStep) {
					case 0:
						Graphics.fillRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -939524096);
						if (this.animFrame % 5 != 0) {
							this.hudSprite.setSequence(16);
							this.hudSprite.paintClipped(graphics, this.iconSize / 2, GameCanvas.screenHeight - this.iconSize / 2, false, null);
						}
						TextPainter.drawText(graphics, "Click it to open the sub-menu.",
								GameCanvas.screenWidth / 2
								- TextPainter.stringWidth("Click it to open the sub-menu.")
								/ 2, GameCanvas.screenHeight / 2, -1);
						break;
					case 1:
						Graphics.fillRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -939524096);
						if (this.animFrame % 5 != 0) {
							this.hudSprite.setSequence(8);
							this.hudSprite.paintClipped(graphics, this.iconSize / 2, this.iconSize / 2, false, null);
						}
						for (; i < this.tutorialLines.length; i++) {
							TextPainter.drawText(graphics, this.tutorialLines[i], 100, GameCanvas.screenHeight / 2 + i * 30, -1);
						}
						break;
					case 2:
						Graphics.fillRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -939524096);
						if (this.animFrame % 5 != 0) {
							this.hudSprite.setSequence(5);
							this.hudSprite.paintClipped(graphics, this.iconSize * 3 / 2, GameCanvas.screenHeight - this.iconSize / 2, false, null);
						}
						for (; i < this.tutorialLines.length; i++) {
							TextPainter.drawText(graphics, this.tutorialLines[i], 100, GameCanvas.screenHeight / 2 + i * 30, -1);
						}
						break;
					case 3:
						Graphics.fillRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -939524096);
						if (this.animFrame % 5 != 0) {
							this.hudSprite.setSequence(9);
							this.hudSprite.paintClipped(graphics, this.iconSize * 5 / 2, GameCanvas.screenHeight - this.iconSize / 2, false, null);
						}
						for (; i < this.tutorialLines.length; i++) {
							TextPainter.drawText(graphics, this.tutorialLines[i], 100, GameCanvas.screenHeight / 2 + i * 30, -1);
						}
						break;
					case 4:
						Graphics.fillRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -939524096);
						if (this.animFrame % 5 != 0) {
							this.hudSprite.setSequence(14);
							this.hudSprite.paintClipped(graphics, GameCanvas.offsetX + 100 + 160 + 50, this.iconSize / 2, false, null);
						}
						for (; i < this.tutorialLines.length; i++) {
							TextPainter.drawText(graphics, this.tutorialLines[i], 100, GameCanvas.screenHeight / 2 + i * 30, -1);
						}
						break;
					case 5:
						Graphics.fillRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -939524096);
						if (this.animFrame % 5 != 0) {
							this.hudSprite.setSequence(12);
							this.hudSprite.paintClipped(graphics, GameCanvas.screenWidth - GameCanvas.offsetX - 20 - 100 - 80 - 100, this.iconSize / 2, false, null);
						}
						for (; i < this.tutorialLines.length; i++) {
							TextPainter.drawText(graphics, this.tutorialLines[i], 100, GameCanvas.screenHeight / 2 + i * 30, -1);
						}
						break;
					default:
						break;
				}
				TextPainter.drawText(graphics, "The Basic Functions for Game UI",
						GameCanvas.screenWidth / 2 - TextPainter.stringWidth("The Basic Functions for Game UI") / 2, 100, -65536);
				break;
			case 1:
				switch (this.tutorialStep) {
					case 0:
						if (!this.actionPending) {
							Graphics.fillRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -939524096);
							this.hudSprite.setSequence(0);
							this.hudSprite.paintClipped(graphics, this.sceneWidth - 47 - 376, GameCanvas.screenHeight - 64, false, null);
							for (; i < this.tutorialLines.length; i++) {
								TextPainter.drawText(graphics, this.tutorialLines[i], 100, GameCanvas.screenHeight / 2 - 30 + i * 30, -1);
							}
							TextPainter.drawText(graphics, "How to Build Soldiers",
									GameCanvas.screenWidth / 2 - TextPainter.stringWidth("How to Build Soldiers") / 2, 100, -65536);
						}
						break;
					case 1:
						Graphics.fillRect(graphics, 0, GameCanvas.screenHeight - 100 - GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.offsetY + 100, -939524096);
						TextPainter.drawText(graphics, "Please click the food soldier.",
								GameCanvas.screenWidth / 2
								- TextPainter.stringWidth("Please click the food soldier.") / 2,
								GameCanvas.screenHeight - GameCanvas.offsetY - 80, -1);
						break;
					case 2:
						Graphics.fillRect(graphics, 0, GameCanvas.screenHeight - 100 - GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.offsetY + 100, -939524096);
						Graphics.fillRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.offsetY + 100, -939524096);
						for (int j = 0; j < this.tutorialLinesExtra.length; j++) {
							TextPainter.drawText(graphics, this.tutorialLinesExtra[j], 100, GameCanvas.screenHeight - GameCanvas.offsetY - this.tutorialLinesExtra.length * 30 - 10 + j * 30, -1);
						}
						for (; i < this.tutorialLines.length; i++) {
							TextPainter.drawText(graphics, this.tutorialLines[i], 100, GameCanvas.offsetY + 10 + i * 30, -1);
						}
						break;
					case 3:
						Graphics.fillRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -939524096);
						TextPainter.drawText(graphics, "The End! Click to start a new game.",
								GameCanvas.screenWidth / 2 - TextPainter.stringWidth("The End! Click to start a new game.") / 2, GameCanvas.screenHeight / 2, -1);
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
		Graphics.setColor(-16777216);
	}

	/**
	 * Advances one frame. While the base has HP or the game is paused, it refreshes the view
	 * lists, checks for victory and runs the actor loop gameSpeed times. It then sorts drawList
	 * into drawOrder, applies a pending shop choice or handles input, runs wave spawning, and
	 * recomputes the pointer cell and canPlaceSoldier. When the base has no HP left and the game
	 * is not paused, it records the defeat instead.
	 */
	public final void update() {
		if (this.baseHp > 0 || GameScene.paused) {
			MapManager.moveView(this.cameraOffset[0], this.cameraOffset[1]);
			// Both lists are rebuilt from scratch on every update.
			this.overlaySprites.removeAllElements();
			this.drawList.removeAllElements();
			for (int i = 0; i < this.backSprites.size(); i++) {
				Sprite sprite = (Sprite) this.backSprites.elementAt(i);
				sprite.advance(sprite.active);
				// Back sprites inside the view are collected into overlaySprites.
				if (MapManager.overlapsView(sprite)) {
					this.overlaySprites.addElement(sprite);
				}
			}
			// Victory means all waves have spawned, no enemy is left and HP remains. It records
			// the stage state from GameScreen.levelSelect[1] and opens the next stage record.
			// After levels 0 and 1 it also unlocks heroes 1 and 2.
			if (this.wavesFinished && !GameScene.victory && this.allEnemies.size() == 0 && this.baseHp > 0) {
				GameScene.victory = true;
				GameScene.paused = true;
				if (GameScreen.levelSelect[1] == 1) {
					GameCanvas.stageStates[GameCanvas.level] = 2;
				} else if (GameScreen.levelSelect[1] == 2) {
					GameCanvas.stageStates[GameCanvas.level] = 3;
				}
				if (GameCanvas.level < 14 && GameCanvas.stageRecords[GameCanvas.level + 1] == 0) {
					GameCanvas.stageRecords[GameCanvas.level + 1] = 1;
				}
				if (GameCanvas.level == 0) {
					((SaveData) GameCanvas.heroList.elementAt(1)).unlocked = true;
				} else if (GameCanvas.level == 1) {
					((SaveData) GameCanvas.heroList.elementAt(2)).unlocked = true;
				}
			}
			this.removedThisFrame = false;
			// At 2x the whole loop runs twice, so units move, attack and tick their timers twice
			// per frame.
			for (int speedStep = 0; speedStep < this.gameSpeed; speedStep++) {
				int actorIdx = 0;
				while (actorIdx < this.actors.size()) {
					Object actor = this.actors.elementAt(actorIdx);
					if (actor != null) {
						if (actor instanceof Monster) {
							Monster monster = (Monster) actor;
							if (monster.alive) {
								if (!GameScene.paused && !this.placing) {
									int tileX = monster.getX() >> 8;
									int tileY = monster.getY() >> 8;
									int savedSequence = monster.getSequence();
									// Skill timers: cooldown[1] counts down from cooldown[0] while
									// coolingDown, and range[1] counts the run time down from
									// range[0]. When the run ends, the scene boosts it set are
									// cleared and applySkillEffect reverts the effect.
									for (int skillIdx = 0; skillIdx < monster.skills.length; skillIdx++) {
										if (monster.skills[skillIdx] != null) {
											if (monster.skills[skillIdx].coolingDown) {
												monster.skills[skillIdx].cooldown[1] -= this.gameSpeed;
												if (monster.skills[skillIdx].cooldown[1] <= 0) {
													monster.skills[skillIdx].cooldown[1] = monster.skills[skillIdx].cooldown[0];
													monster.skills[skillIdx].coolingDown = false;
												}
											}
											if (monster.skills[skillIdx].running) {
												monster.skills[skillIdx].range[1] -= this.gameSpeed;
												if (monster.skills[skillIdx].range[1] <= 0) {
													monster.skills[skillIdx].range[1] = monster.skills[skillIdx].range[0];
													monster.skills[skillIdx].running = false;
													if (monster.skills[skillIdx].xpBoost == 1) {
														monster.skills[skillIdx].xpBoost = 0;
														this.frostBoost = false;
													}
													if (monster.skills[skillIdx].goldBoost == 1) {
														monster.skills[skillIdx].goldBoost = 0;
														this.frenzyBoost = false;
													}
													if (monster.skills[skillIdx].hasRange) {
														monster.lockedSides[skillIdx] = false;
													}
													this.applySkillEffect(monster, skillIdx, false);
												}
											}
										}
									}
									// At the end of an attack animation, the soldier switches to
									// the sequence 4 (cross) or 8 (ring) higher, which starts its
									// attack timer. Ring shooters with Bullets launch the first
									// unlaunched Bullet in effects, and delayed hitters settle
									// their stored hit.
									if (monster.isLastFrame() && monster.getFrameTicksLeft() == 1) {
										if (monster.attackShape == 0) {
											monster.setSequenceIfChanged(savedSequence + 4);
										} else {
											monster.setSequenceIfChanged(savedSequence + 8);
											if (monster.projectileType == 1 || monster.projectileType == 2) {
												for (int effectIdx = 0; effectIdx < this.effects.size(); effectIdx++) {
													Bullet projectile = (Bullet) this.effects.elementAt(effectIdx);
													if (!projectile.launched) {
														projectile.launched = true;
														break;
													}
												}
											}
											if (monster.delayedHit && monster.hitPending && (monster.typeId == 45 || monster.typeId == 30)) {
												GameCanvas.audio.play(5);
												monster.hitPending = false;
												monster.delayedTarget.shownHealth = monster.delayedTarget.health;
												if (monster.delayedTarget.shownHealth <= 0 && monster.delayedTarget.alive) {
													this.onEnemyKilled(monster.delayedTarget, monster);
												} else if (monster.debuffType > 0 && !monster.delayedTarget.debuffImmune) {
													GameScene.applyDebuff(monster, monster.delayedTarget);
												}
											}
										}
									}
									// A stunned soldier does not attack for 80 ticks.
									if (monster.stunned) {
										monster.stunTimer++;
										if (monster.hitSprites[1] != null) {
											monster.hitSprites[1].advance(true);
										}
										if (monster.stunTimer > 80) {
											monster.stunned = false;
										}
									}
									if ((!monster.upgrading || monster.kind == 1) && !monster.stunned) {
										// The timer only runs once the animation has switched to
										// the higher sequence and while the soldier is not ready;
										// reaching attackDelay makes it ready again.
										if ((monster.attackShape == 0 && monster.getSequence() > 3 || monster.attackShape == 1 && monster.getSequence() > 7) && !monster.ready) {
											monster.attackTimer++;
										}
										if (monster.attackTimer >= monster.attackDelay) {
											monster.attackTimer = 0;
											monster.ready = true;
										}
										if (monster.ready) {
											// A ready soldier first looks for a flying target if
											// it can hit them, then for a ground target, and fires
											// at the first one in range in list order, which is
											// spawn order.
											if (monster.hitsFlying == 1) {
												for (int targetIdx = 0; targetIdx < this.flyingEnemies.size(); targetIdx++) {
													Unit unit = (Unit) this.flyingEnemies.elementAt(targetIdx);
													if (unit.flying != 0 && unit.alive && unit.targetable && GameScene.inAttackRange(monster, unit) && unit.health > 0) {
														this.fireAt(monster, unit);
														break;
													}
												}
											}
											if (monster.ready) {
												for (int targetIdx = 0; targetIdx < this.enemies.size(); targetIdx++) {
													Unit unit = (Unit) this.enemies.elementAt(targetIdx);
													if (unit.alive && unit.targetable && GameScene.inAttackRange(monster, unit) && unit.health > 0) {
														this.fireAt(monster, unit);
														break;
													}
												}
											}
										}
									}
									if (monster.upgrading && monster.hitSprites[0] != null) {
										monster.hitSprites[0].advance(true);
										// When the upgrade animation ends, a kind-0 soldier is
										// replaced at the same spot by a new one from row
										// upgradeId of table 0, costing the sum of both payments.
										// The old soldier is marked dead and removed later. A hero
										// only clears upgrading, since its levels come from
										// experience.
										if (monster.hitSprites[0].isLastFrame() && monster.hitSprites[0].getFrameTicksLeft() == 1) {
											GameCanvas.audio.play(3);
											if (monster.kind == 0) {
												if (monster.upgradeId != -1) {
													Item spawnItem = this.dataTable.getItem(0, monster.upgradeId);
													int previousCost = monster.totalCost;
													this.placeSoldier(spawnItem, tileX, tileY, 0, monster.upgradeCost + previousCost, 0);
													monster.setActive(false);
													monster.alive = false;
												}
											} else if (monster.kind == 1) {
												monster.upgrading = false;
											}
										}
									}
									monster.advance(monster.active);
									if (monster.skillSprite != null) {
										monster.skillSprite.advance(true);
									}
								}
								actorIdx++;
							} else {
								// A dead soldier leaves soldiers at once, but it leaves actors
								// only when no other actor was disposed this update.
								this.soldiers.remove(monster);
								// only one actor is disposed per step to keep indices stable
								if (!this.removedThisFrame) {
									this.removedThisFrame = true;
									monster.detach();
									monster.release();
									this.actors.remove(monster);
									monster = null;
								} else {
									actorIdx++;
								}
							}
							if (monster != null && MapManager.overlapsView(monster)) {
								this.drawList.addElement(monster);
							}
						} else if (actor instanceof Unit) {
							Unit unit = (Unit) actor;
							if (unit.alive) {
								if (!GameScene.paused && !this.placing) {
									// Status row 4 holds freeze; a frozen unit's animation stops
									// as well as its movement.
									if (unit.statuses[4][0] == 0) {
										unit.advance(unit.active);
									}
									int pathIndex = unit.pathIndex;
									if (unit.alive) {
										// A used rank-1 ability recharges after 400 ticks.
										if (unit.rank == 1 && !unit.abilityReady) {
											unit.abilityState[1]++;
											if (unit.abilityState[1] > 400) {
												unit.abilityState[1] = 0;
												unit.abilityReady = true;
											}
										}
										// Statuses change the speed for this tick only. Slow (row
										// 0, 80 ticks) takes 2 from speed 6 and otherwise 1, but
										// not below 2. Haste (row 3, 120 ticks) adds 2 to speed 4
										// and otherwise 1, up to 7.
										int moveSpeed = unit.speed;
										if (unit.statusActive) {
											if (unit.statuses[0][0] == 1) {
												unit.statuses[0][1]++;
												if (unit.speed == 6) {
													moveSpeed = unit.speed - 2;
												} else {
													moveSpeed = unit.speed - 1;
													if (moveSpeed <= 2) {
														moveSpeed = 2;
													}
												}
												if (unit.statuses[0][1] >= 80) {
													unit.statuses[0][1] = 0;
													unit.statuses[0][0] = 0;
													moveSpeed = unit.speed;
												}
											}
											if (unit.statuses[3][0] == 4) {
												unit.statuses[3][1]++;
												if (unit.speed == 4) {
													moveSpeed = unit.speed + 2;
												} else {
													moveSpeed = unit.speed + 1;
													if (moveSpeed > 7) {
														moveSpeed = 7;
													}
												}
												if (unit.statuses[3][1] >= 120) {
													unit.statuses[3][1] = 0;
													unit.statuses[3][0] = 0;
													moveSpeed = unit.speed;
												}
											}
											if (unit.statuses[4][0] == 5) {
												unit.statuses[4][1]++;
												unit.frozen = true;
												if (unit.statuses[4][1] >= 40) {
													unit.statuses[4][1] = 0;
													unit.statuses[4][0] = 0;
													unit.frozen = false;
												}
											}
											// Rows 5 and 6 take 10 percent of current health or 5
											// percent of maxHp every 20 ticks for 80 ticks. They
											// never kill: when health would fall to 0 or below, it
											// is set to 1 and the status ends.
											if (unit.statuses[5][0] == 6) {
												unit.statuses[5][1]++;
												if (unit.statuses[5][1] % 20 == 0) {
													unit.health -= (int) (unit.health * 0.1F);
													if (unit.health <= 0) {
														unit.health = 1;
														unit.statuses[5][0] = 0;
														unit.statuses[5][1] = 0;
													}
												}
												if (unit.statuses[5][1] >= 80) {
													unit.statuses[5][0] = 0;
													unit.statuses[5][1] = 0;
												}
											}
											if (unit.statuses[6][0] == 7) {
												unit.statuses[6][1]++;
												if (unit.statuses[6][1] % 20 == 0) {
													unit.health = (int) (unit.health - unit.maxHp * 0.05F);
													if (unit.health <= 0) {
														unit.health = 1;
														unit.statuses[6][0] = 0;
														unit.statuses[6][1] = 0;
													}
												}
												if (unit.statuses[6][1] >= 80) {
													unit.statuses[6][0] = 0;
													unit.statuses[6][1] = 0;
												}
											}
											// Row 8 flips targetable every 100 ticks and has no
											// end.
											if (unit.statuses[8][0] == 9) {
												unit.statuses[8][1]++;
												if (unit.statuses[8][1] >= 100) {
													unit.statuses[8][1] = 0;
													unit.targetable = !unit.targetable;
												}
											}
										}
										// moveType 2 units transform after 80 moving ticks and
										// become targetable. They do not move while transformed,
										// and at the end of that animation they return to the
										// walking sequence untargetable.
										if (unit.moveType == 2 && unit.transformed) {
											if (unit.isLastFrame() && unit.getFrameTicksLeft() == 1) {
												unit.transformed = false;
												unit.targetable = false;
												unit.setSequenceIfChanged(unit.getSequence() - 4);
												unit.moveTicks = 0;
											}
										} else {
											// moveType 1 units toggle phased every 32 moving ticks
											// and are targetable only while fadeAlpha is at least
											// 128.
											if (unit.moveType == 1 && unit.moveTicks == 32 && unit.phased) {
												unit.moveTicks = 0;
												unit.phased = false;
												unit.isFlying = false;
											}
											if (!unit.transformed && !unit.frozen) {
												int[][] route = this.pathTable[pathIndex];
												// A next waypoint with x <= 0 and y == 0 is the (0,
												// 0) entry traced past the base tile. The enemy dies
												// there and its damage comes off baseHp.
												if (unit.nextWaypoint[0] <= 0 && unit.nextWaypoint[1] == 0) {
													// reached the base
													unit.alive = false;
													this.baseHp -= unit.baseDamage;
													this.flashActive = true;
												} else {
													int stepSize = moveSpeed << unit.moveRemainder + 8;
													// Direction 0 means a waypoint was just reached. The
													// new direction is the axis on which the next
													// waypoint is more than 3/4 of a tile away, with the
													// other coordinate snapped onto the waypoint.
													// Directions are 1 up, 2 left, 3 down and 4 right,
													// shown by sequence direction - 1.
													if (unit.moveDirection == 0) {
														int nearX = GameScene.tileWidth * 3 / 4 << 8;
														int nearY = GameScene.tileHeight * 3 / 4 << 8;
														if (unit.position[0] - unit.nextWaypoint[0] > nearX) {
															unit.position[1] = unit.nextWaypoint[1];
															unit.moveDirection = 2;
														} else if (unit.nextWaypoint[0] - unit.position[0] > nearX) {
															unit.position[1] = unit.nextWaypoint[1];
															unit.moveDirection = 4;
														} else if (unit.position[1] - unit.nextWaypoint[1] > nearY) {
															unit.position[0] = unit.nextWaypoint[0];
															unit.moveDirection = 1;
														} else if (unit.nextWaypoint[1] - unit.position[1] > nearY) {
															unit.position[0] = unit.nextWaypoint[0];
															unit.moveDirection = 3;
														}
														if (unit.moveType != 2) {
															unit.setSequenceIfChanged(unit.moveDirection - 1);
														} else {
															unit.lastDirection = unit.moveDirection;
															unit.setSequenceIfChanged(unit.moveDirection - 1);
														}
													} else {
														if (unit.moveDirection == 1) {
															unit.position[1] -= stepSize;
															// Passing the waypoint stores the overshoot, counts
															// the waypoint and clears the direction so the next
															// tick chooses again.
															if (unit.position[1] <= unit.nextWaypoint[1]) {
																unit.moveRemainder = Math.abs(unit.position[1] - unit.nextWaypoint[1]);
																unit.waypointIndex++;
																unit.moveDirection = 0;
															}
														} else if (unit.moveDirection == 3) {
															unit.position[1] += stepSize;
															if (unit.position[1] >= unit.nextWaypoint[1]) {
																unit.moveRemainder = Math.abs(unit.position[1] - unit.nextWaypoint[1]);
																unit.waypointIndex++;
																unit.moveDirection = 0;
															}
														} else if (unit.moveDirection == 2) {
															unit.position[0] -= stepSize;
															if (unit.position[0] <= unit.nextWaypoint[0]) {
																unit.moveRemainder = Math.abs(unit.position[0] - unit.nextWaypoint[0]);
																unit.waypointIndex++;
																unit.moveDirection = 0;
															}
														} else if (unit.moveDirection == 4) {
															unit.position[0] += stepSize;
															if (unit.position[0] >= unit.nextWaypoint[0]) {
																unit.moveRemainder = Math.abs(unit.position[0] - unit.nextWaypoint[0]);
																unit.waypointIndex++;
																unit.moveDirection = 0;
															}
														}
														if (unit.moveType == 2 || unit.moveType == 1) {
															unit.moveTicks++;
														}
														unit.distance = stepSize + unit.distance;
														// After each waypoint, the neighbouring route
														// entries become lastWaypoint and nextWaypoint.
														if (unit.waypointIndex != 0) {
															if (unit.moveType == 2) {
																if (unit.moveTicks == 80) {
																	unit.transformed = true;
																	unit.targetable = true;
																	unit.setSequenceIfChanged(unit.getSequence() + 4);
																}
															} else if (unit.moveType == 1) {
																if (unit.fadeAlpha >= 128) {
																	unit.targetable = true;
																} else {
																	unit.targetable = false;
																}
																if (unit.moveTicks == 32 && !unit.phased) {
																	unit.moveTicks = 0;
																	unit.phased = true;
																	unit.isFlying = false;
																}
															}
															unit.lastWaypoint[0] = route[unit.waypointIndex - 1][0] << 8;
															unit.lastWaypoint[1] = route[unit.waypointIndex - 1][1] << 8;
															unit.nextWaypoint[0] = route[unit.waypointIndex + 1][0] << 8;
															unit.nextWaypoint[1] = route[unit.waypointIndex + 1][1] << 8;
														}
													}
													unit.setPosition(unit.position[0], unit.position[1]);
												}
											}
										}
									}
									if (unit.skillSprite != null) {
										unit.skillSprite.advance(true);
									}
									// Status effect sprites animate while their status is set;
									// rows 1 and 2 are cleared instead when the unit's own
									// animation reaches its last tick.
									for (int statusIdx = 0; statusIdx < unit.subSprites.length; statusIdx++) {
										if (unit.statuses[statusIdx][0] != 0) {
											if (statusIdx != 1 && statusIdx != 2 || !unit.isLastFrame() || unit.getFrameTicksLeft() != 1) {
												if (unit.subSprites[statusIdx] != null) {
													unit.subSprites[statusIdx].advance(true);
												}
											} else {
												unit.statuses[statusIdx][0] = 0;
											}
										}
									}
								}
								actorIdx++;
							} else {
								// A rank-1 spawner leaving the field lowers activeSpawners; the
								// contains check stops a unit kept in actors from being counted
								// again on a later update.
								if (unit.rank == 1 && unit.badgeId > 0 && this.allEnemies.contains(unit)) {
									this.activeSpawners--;
								}
								if (unit.flying == 1) {
									this.flyingEnemies.remove(unit);
								} else {
									this.enemies.remove(unit);
								}
								this.allEnemies.remove(unit);
								if (!this.removedThisFrame) {
									this.removedThisFrame = true;
									unit.detach();
									unit.release();
									this.actors.remove(unit);
									unit = null;
								} else {
									actorIdx++;
								}
							}
							if (unit != null && MapManager.overlapsView(unit)) {
								this.drawList.addElement(unit);
							}
						} else {
							actorIdx++;
						}
					}
				}
			}
			// drawOrder rows are filled from drawList and then sorted; column 4 keeps each row's
			// drawList index for drawBackground.
			int size = this.drawList.size();
			if (GameScene.drawOrder.length < size) {
				GameScene.drawOrder = new int[size][5];
			}
			for (int i = 0; i < size; i++) {
				Sprite sprite = (Sprite) this.drawList.elementAt(i);
				GameScene.drawOrder[i][0] = sprite.getY();
				GameScene.drawOrder[i][1] = sprite.getX();
				GameScene.drawOrder[i][2] = sprite.layer;
				GameScene.drawOrder[i][3] = sprite.tileId;
				GameScene.drawOrder[i][4] = i;
			}
			MathUtil.sortRowsFrom(GameScene.drawOrder, size - 1);
			// A shop choice replaces input handling for one frame. Choice 1 resumes play, 2 closes
			// the shop still paused, 3 opens the help pages and loads their images and texts, and
			// 4 shows message 0 and closes the shop paused.
			if (this.shopPending) {
				this.shopPending = false;
				int option = this.shopPanel.getSequence();
				if (option == 1) {
					GameScene.paused = false;
					GameScene.shopOpen = false;
					if (this.shopPanel != null) {
						this.shopPanel.release();
						this.shopPanel = null;
					}
				} else if (option == 2) {
					GameScene.shopOpen = false;
					if (this.shopPanel != null) {
						this.shopPanel.release();
						this.shopPanel = null;
					}
				} else if (option == 3) {
					this.tutorialActive = true;
					this.slideOffset = 0;
					this.slideLeftFlag = false;
					this.slideRightFlag = false;
					this.tutorialPage = 0;
					this.panelSprite = new Sprite(this.resourceFile, (short) 106);
					this.tipSprite = new Sprite(this.resourceFile, (short) 107);
					this.backgroundImages[0] = Bitmap2.load("background1-0");
					this.backgroundImages[1] = Bitmap2.load("background1-1");
					this.backgroundImages[2] = Bitmap2.load("background1-2");
					this.backgroundImages[3] = Bitmap2.load("background1-3");
					this.tutorialTexts = new String[17][];
					for (int i = 0; i < this.tutorialTexts.length; i++) {
						Item textItem = this.dataTable.getItem(27, i);
						this.tutorialTexts[i] = TextPainter.wrapText(textItem.getString(0), 450);
					}
				} else if (option == 4) {
					GameScene.paused = true;
					MainMidlet.showMessage(0);
					GameScene.shopOpen = false;
					if (this.shopPanel != null) {
						this.shopPanel.release();
						this.shopPanel = null;
					}
				}
			} else {
				this.handleInput();
			}
			// Waves only run outside the tutorial while the game is neither paused nor placing.
			if (!GameScene.tutorialMode) {
				if (!GameScene.paused && !this.placing && this.dataTable != null && !this.wavesFinished) {
					int dataIndex = 12;
					switch (GameCanvas.level) {
						case 0:
							dataIndex = 12;
							break;
						case 1:
							dataIndex = 13;
							break;
						case 2:
							dataIndex = 14;
							break;
						case 3:
							dataIndex = 15;
							break;
						case 4:
							dataIndex = 16;
							break;
						case 5:
							dataIndex = 17;
							break;
						case 6:
							dataIndex = 18;
							break;
						case 7:
							dataIndex = 19;
							break;
						case 8:
							dataIndex = 20;
							break;
						case 9:
							dataIndex = 21;
							break;
						case 10:
							dataIndex = 22;
							break;
						case 11:
							dataIndex = 23;
							break;
						case 12:
							dataIndex = 24;
							break;
						case 13:
							dataIndex = 25;
							break;
						case 14:
							dataIndex = 26;
							break;
						default:
							break;
					}
					Item waveItem = this.dataTable.getItem(dataIndex, this.waveIndex);
					// Past the last row the table gives null, and waveIndex wraps to 0.
					if (waveItem == null) {
						this.waveIndex = 0;
					} else {
						this.spawnThreshold = waveItem.getInt(2) << 8;
						this.waveCount = waveItem.getInt(1);
						// The warning position is taken when the timer is at 100 or 99, since at
						// 2x the timer falls by 2 and can skip 100.
						if (this.waveTimer == 100 || this.waveTimer == 99) {
							int pathSelect = waveItem.getInt(4) - 1;
							// Spawn points on the map's right or bottom edge are pulled in so the
							// warning icon stays inside the map.
							this.spawnPoint[0] = this.pathTable[pathSelect][0][0];
							this.spawnPoint[1] = this.pathTable[pathSelect][0][1];
							if (this.spawnPoint[0] > MapManager.mapPixelWidth - GameScene.tileWidth) {
								this.spawnPoint[0] = MapManager.mapPixelWidth - GameScene.tileWidth * 2;
							}
							if (this.spawnPoint[1] > MapManager.mapPixelHeight - GameScene.tileHeight) {
								this.spawnPoint[1] = MapManager.mapPixelHeight - GameScene.tileHeight * 2;
							}
						}
						if (this.waveSpawning) {
							// A finished wave resets the timer from the row's delay and moves on
							// to the next row; wavesFinished is set once waveIndex reaches
							// maxWaves.
							if (this.waveStep == this.waveCount) {
								this.waveStep = 0;
								this.waveTimer = waveItem.getInt(3) * 1000 / 50;
								this.waveSpawning = false;
								this.waveIndex++;
								if (this.waveIndex >= this.maxWaves) {
									this.wavesFinished = true;
								}
							} else if (this.waveStep < this.waveCount) {
								// The first enemy spawns at once. Each later one waits until
								// spawnAccum, growing by the last spawned enemy's speed << 8 per
								// frame, reaches spawnThreshold. Speed 4 adds 1024 per frame, so a
								// threshold of 80 (20480) spaces enemies 20 frames apart.
								if (this.waveStep == 0) {
									this.spawnEnemy(waveItem);
									for (int enemyIdx = this.allEnemies.size() - 1; enemyIdx >= 0; enemyIdx--) {
										Object enemyObj = this.allEnemies.elementAt(enemyIdx);
										if (enemyObj instanceof Unit) {
											this.spawnStep = ((Unit) enemyObj).speed << 8;
											break;
										}
									}
									this.spawnAccum = 0;
									this.waveStep++;
								} else {
									if (this.gameSpeed == 1) {
										this.spawnAccum += this.spawnStep;
									} else {
										this.spawnAccum += this.spawnStep * 2;
									}
									if (this.spawnAccum >= this.spawnThreshold) {
										this.spawnEnemy(waveItem);
										for (int enemyIdx = this.allEnemies.size() - 1; enemyIdx >= 0; enemyIdx--) {
											Object enemyObj = this.allEnemies.elementAt(enemyIdx);
											if (enemyObj instanceof Unit) {
												this.spawnStep = ((Unit) enemyObj).speed << 8;
												break;
											}
										}
										this.spawnAccum = 0;
										this.waveStep++;
									}
								}
							}
						} else {
							// With no enemy left after the first wave, the wait is cut to 120
							// frames, 6 seconds at 50 ms.
							if (this.allEnemies.size() == 0 && this.waveIndex != 0 && this.waveTimer > 120) {
								this.waveTimer = 120;
							}
							this.waveTimer -= this.gameSpeed;
							if (this.waveTimer <= 0) {
								this.waveSpawning = true;
								this.currentWave++;
							}
						}
					}
				}
			}
			// Tile centre under the pointer in map pixels: pointer x 130 with camera 40 and
			// 40-pixel tiles gives 170 / 40 = 4, so 180.
			this.pointerCell[0] = (int) ((this.pointerNow[0] + this.cameraOffset[0]) / GameScene.tileWidth) * GameScene.tileWidth + GameScene.tileWidth / 2;
			this.pointerCell[1] = (int) ((this.pointerNow[1] + this.cameraOffset[1]) / GameScene.tileHeight) * GameScene.tileHeight + GameScene.tileHeight / 2;
			if (this.hints != null && this.hints.size() > 0) {
				int mapX = this.pointerCell[0] - GameScene.tileWidth;
				int mapY = this.pointerCell[1] - GameScene.tileHeight;
				// The placement tile is one tile up and left of the pointer cell, the same spot
				// where handleInput places.
				if (GameScene.tileAt(mapX, mapY) != 98 && GameScene.tileAt(mapX, mapY) != 97) {
					GameScene.canPlaceSoldier = false;
					return;
				}
				for (int i = 0; i < this.soldiers.size(); i++) {
					Sprite soldierSprite = (Monster) this.soldiers.elementAt(i);
					if (mapX == soldierSprite.getX() >> 8 && mapY == soldierSprite.getY() >> 8) {
						GameScene.canPlaceSoldier = false;
						return;
					}
				}
				GameScene.canPlaceSoldier = true;
				return;
			}
			return;
		}
		// Reached only when baseHp is 0 or less and the game is not paused. The defeat is recorded
		// and the game paused, so later updates take the branch above.
		this.baseHp = 0;
		GameScene.paused = true;
		this.defeatFlag = true;
	}

	/**
	 * Builds the scene in numbered steps, each using what earlier steps made, so they must run in
	 * ascending order. Step 1 opens scene.bin and the data table, and 10 loads the map into the
	 * three lists as TileInfo records. Steps 20, 40 and 92 turn those records into sprites on
	 * layers 3, 5 and 4. Step 50 loads the 16 map images, 70 the backdrop bitmap, 80 the
	 * transition sprite and 94 the HUD sprite and number fonts. Step 96 starts the battle and
	 * loads the light or cloud images; other step numbers do nothing.
	 */
	@Override
	public final void onLoadStep(int loadStep) {
		int idx = 0;
		switch (loadStep) {
			case 1:
				// The static tile sizes are scaled from the 40-pixel design tile when the screen is
				// narrower than the design width.
				if (GameCanvas.screenWidth < GameCanvas.designWidth && GameCanvas.scaled) {
					GameScene.tileWidth = (int) (40 * GameCanvas.scaleX);
					GameScene.tileHeight = (int) (40 * GameCanvas.scaleY);
				}
				if (this.resourceFile == null) {
					this.resourceFile = new GameContext("scene.bin", this.gameState.preloadTexts);
					this.dataTable = this.resourceFile.properties;
				}
				break;
			case 10:
				MapManager.reset();
				MapManager.loadMap(GameCanvas.level, GameCanvas.levelVariant, this.backSprites, this.frontSprites, this.actors, this.resourceFile.resourcePack);
				break;
			case 20:
				for (; idx < this.backSprites.size(); idx++) {
					this.createActor((TileInfo) this.backSprites.elementAt(idx), this.backSprites, idx, (byte) 3);
				}
				break;
			case 40: {
				// The first actor record carries the sub-ids of the scene's own script pool; it is
				// removed so that the remaining records become layer-5 actors.
				TileInfo layerInfo = (TileInfo) this.actors.elementAt(0);
				this.uiLayer = this.resourceFile.scripts.createPool(layerInfo.subIds.length);
				for (int i = 0; i < layerInfo.subIds.length; i++) {
					this.uiLayer.createInstance(i, layerInfo.subIds[i]);
				}
				this.uiLayer.selectFirst();
				this.uiLayer.setListener(this);
				this.actors.removeElementAt(0);
				for (; idx < this.actors.size(); idx++) {
					this.createActor((TileInfo) this.actors.elementAt(idx), this.actors, idx, (byte) 5);
				}
				break;
			}
			case 50:
				for (; idx < this.mapTiles.length; idx++) {
					// Level 14 reuses the map images of level 13.
					if (GameCanvas.level == 14) {
						this.mapTiles[idx] = Bitmap2.load("battleMap13-" + idx);
					} else {
						this.mapTiles[idx] = Bitmap2.load("battleMap" + GameCanvas.level + "-" + idx);
					}
				}
				break;
			case 70:
				this.backdropBitmap = Bitmap2.create(GameCanvas.screenWidth, GameCanvas.screenHeight);
				this.backdropCanvas = this.backdropBitmap.getGraphics();
				break;
			case 80:
				this.transitionSprite = new Sprite(this.resourceFile, (short) 79);
				break;
			case 92:
				for (; idx < this.frontSprites.size(); idx++) {
					this.createActor((TileInfo) this.frontSprites.elementAt(idx), this.frontSprites, idx, (byte) 4);
				}
				break;
			case 94:
				this.hudSprite = new Sprite(this.resourceFile, (short) 50);
				this.iconRects = new int[7][4];
				this.hudSprite.collide(this.iconRects[0], 5);
				this.hudSprite.collide(this.iconRects[1], 7);
				this.hudSprite.collide(this.iconRects[2], 9);
				this.hudSprite.collide(this.iconRects[3], 12);
				this.hudSprite.collide(this.iconRects[4], 14);
				this.hudSprite.collide(this.iconRects[5], 16);
				this.hudSprite.collide(this.iconRects[6], 19);
				this.numberFont1 = Bitmap2.load("number_1");
				this.numberFont2 = Bitmap2.load("number_2");
				break;
			case 96:
				MapManager.initView();
				// initBattle needs the map view and everything loaded in the earlier steps.
				this.initBattle();
				// With holy light on, no clouds are loaded; the light image is rotated 330 degrees
				// and raised 10 pixels.
				if (this.holyLightOn) {
					this.holyLightBitmap = Bitmap2.load("holylight");
					this.holyLightMatrix = new Matrix();
					this.holyLightMatrix.reset();
					this.holyLightMatrix.postRotate(330.0F, 0.0F, 0.0F);
					this.holyLightMatrix.postTranslate(0.0F, -10.0F);
					break;
				}
				if (!this.nightMode) {
					this.cloudImages[0] = Bitmap2.load("cloud_1");
					this.cloudImages[1] = Bitmap2.load("cloud_2");
					this.cloudImages[2] = Bitmap2.load("cloud_3");
					int cloud = MathUtil.randomBelow(3);
					this.cloudVisible[cloud] = true;
					this.cloudSpeed[cloud] = MathUtil.randomBetween(1, 4);
					break;
				}
				if (this.nightMode) {
					this.cloudImages[0] = Bitmap2.load("cloud_1_night");
					this.cloudImages[1] = Bitmap2.load("cloud_2_night");
					this.cloudImages[2] = Bitmap2.load("cloud_3_night");
					int cloud = MathUtil.randomBelow(3);
					this.cloudVisible[cloud] = true;
					this.cloudSpeed[cloud] = MathUtil.randomBetween(1, 4);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Draws one frame. A pending screenshot is first drawn off screen and saved. Then either the
	 * help pages are drawn, scaled through GameCanvas's offscreen bitmap on scaled displays, or
	 * the battle is. The battle draws the map and actors, placement preview, Bullets, the selected
	 * soldier's popup, drag icon, HUD, minimap and wave warning. It ends with the end banner and
	 * score panel, the base-hit bands, light or clouds, and the tutorial overlay or intro
	 * transition.
	 */
	public final void render(Graphics graphics) {
		if (this.screenshotPending && !GameScene.tutorialMode) {
			this.screenshotPending = false;
			if (this.screenBitmap == null) {
				this.screenBitmap = Bitmap2.create(GameCanvas.designWidth, GameCanvas.designHeight);
				this.frameCanvas = this.screenBitmap.getGraphics();
			}
			this.drawBackground(this.frameCanvas);
			this.drawHud(this.frameCanvas);
			Graphics.setClip(this.frameCanvas, GameCanvas.offsetX, 0, GameCanvas.offsetX + GameCanvas.designWidth / 2, GameCanvas.screenHeight);
			if (this.holyLightOn) {
				this.holyAlpha += this.holyAlphaStep;
				if (this.holyAlpha >= 255) {
					this.holyAlphaStep = -25;
					this.holyAlpha = 255;
				} else if (this.holyAlpha <= 0) {
					this.holyAlphaStep = 25;
					this.holyAlpha = 0;
				}
				this.holyPaint.setAlpha(this.holyAlpha);
				this.frameCanvas.getCanvas().drawBitmap(this.holyLightBitmap.getBitmap(), this.holyLightMatrix, this.holyPaint);
			} else {
				this.drawClouds(this.frameCanvas);
			}
			try {
				Date date = new Date();
				// The file name is the current time to the second, with a .png extension.
				String s = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
				File file = new File("/sdcard/SengokuTD/");
				if (!file.exists()) {
					file.mkdir();
				}
				FileOutputStream fos = new FileOutputStream("/sdcard/SengokuTD/" + s + ".png");
				// The screenshot bitmap is recycled after saving and recreated for the next
				// request.
				this.screenBitmap.getBitmap().compress(Bitmap.CompressFormat.PNG, 90, fos);
				fos.flush();
				fos.close();
				if (!this.screenBitmap.getBitmap().isRecycled()) {
					this.screenBitmap.getBitmap().recycle();
					this.screenBitmap.dispose();
					this.screenBitmap = null;
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		if (this.tutorialActive) {
			if (!GameCanvas.scaled) {
				this.drawTutorial(graphics);
			} else {
				// Scaled displays draw the help pages at design size into GameCanvas's offscreen
				// bitmap and then stretch it by scaleX and scaleY.
				if (this.gameState.offscreen == null) {
					this.gameState.offscreen = Bitmap2.create(GameCanvas.designWidth, GameCanvas.designHeight);
					this.gameState.offscreenGraphics = this.gameState.offscreen.getGraphics();
				}
				this.drawTutorial(this.gameState.offscreenGraphics);
				this.gameState.scaleMatrix.reset();
				this.gameState.scaleMatrix.setScale(GameCanvas.scaleX, GameCanvas.scaleY);
				this.gameState.scaleMatrix.postTranslate(0.0F, 0.0F);
				graphics.getCanvas().drawBitmap(this.gameState.offscreen.getBitmap(), this.gameState.scaleMatrix, null);
			}
		} else {
			this.drawBackground(graphics);
			if (this.hints.size() > 0) {
				// The HUD stays hidden from the first preview until handleInput finishes the
				// placement.
				this.hudVisible = false;
				FogOverlay preview = (FogOverlay) this.hints.elementAt(0);
				// The preview bitmap covers the outer range on both sides plus one tile each way,
				// (2 * range + 2) tiles square, and is rebuilt when a wider range needs more room.
				if (this.rangeBitmap == null) {
					this.rangeBitmap = Bitmap2.create(preview.range[1] * GameScene.tileWidth * 2 + GameScene.tileWidth * 2, preview.range[1] * GameScene.tileHeight * 2 + GameScene.tileHeight * 2);
					this.rangeCanvas = this.rangeBitmap.getGraphics();
				}
				if (preview.range[1] * GameScene.tileWidth * 2 + GameScene.tileWidth * 2 > this.rangeBitmap.getWidth() && this.rangeBitmap != null) {
					if (!this.rangeBitmap.getBitmap().isRecycled()) {
						this.rangeBitmap.getBitmap().recycle();
					}
					this.rangeBitmap.dispose();
					this.rangeBitmap = null;
					this.rangeBitmap = Bitmap2.create(preview.range[1] * GameScene.tileWidth * 2 + GameScene.tileWidth * 2, preview.range[1] * GameScene.tileHeight * 2 + GameScene.tileHeight * 2);
					this.rangeCanvas = this.rangeBitmap.getGraphics();
				}
				// clear the preview bitmap before drawing the range
				int[] pixels = new int[this.rangeBitmap.getWidth() * this.rangeBitmap.getHeight()];
				this.rangeBitmap.getBitmap().setPixels(pixels, 0, this.rangeBitmap.getWidth(), 0, 0, this.rangeBitmap.getWidth(), this.rangeBitmap.getHeight());
				preview.paintClipped(this.rangeCanvas, (preview.range[1] * GameScene.tileWidth * 2 + GameScene.tileWidth * 2) / 2, (preview.range[1] * GameScene.tileHeight * 2 + GameScene.tileHeight * 2) / 2, false, null);
				// Snaps the preview to the on-screen tile grid, allowing for the camera's offset
				// within a tile. With camera x 50, pointer x 200 and 40-pixel tiles this gives
				// 170, the screen position of map x 220, where the soldier would be placed.
				int drawX = (int) ((this.pointerNow[0] - GameScene.tileWidth - (GameScene.tileWidth - this.cameraOffset[0] % GameScene.tileWidth)) / GameScene.tileWidth) * GameScene.tileWidth + GameScene.tileWidth / 2 + (GameScene.tileWidth - this.cameraOffset[0] % GameScene.tileWidth);
				int drawY = (int) ((this.pointerNow[1] - GameScene.tileHeight - (GameScene.tileHeight - this.cameraOffset[1] % GameScene.tileHeight)) / GameScene.tileHeight) * GameScene.tileHeight + GameScene.tileHeight / 2 + (GameScene.tileHeight - this.cameraOffset[1] % GameScene.tileHeight);
				this.drawMatrix.reset();
				this.drawMatrix.postTranslate(drawX - (preview.range[1] * GameScene.tileWidth * 2 + GameScene.tileWidth * 2) / 2, drawY - (preview.range[1] * GameScene.tileHeight * 2 + GameScene.tileHeight * 2) / 2);
				graphics.getCanvas().drawBitmap(this.rangeBitmap.getBitmap(), this.drawMatrix, null);
			}
			this.updateEffects(graphics);
			if (this.selectionActive) {
				if (this.targetCursor == null) {
					this.targetCursor = new Sprite(this.resourceFile, (short) 63);
					this.targetCursor.advance(false);
				}
				// Selected range: ring attackers show an ellipse of range[1] tiles plus half a
				// tile, and cross attackers show a plus of one-tile-wide bars.
				int radiusX = this.selectedSoldier.range[1] * GameScene.tileWidth + GameScene.tileWidth / 2;
				int radiusY = this.selectedSoldier.range[1] * GameScene.tileHeight + GameScene.tileHeight / 2;
				if (this.selectedSoldier.attackShape == 1) {
					Graphics.fillArc(graphics, this.selectedPos[0] - radiusX - this.cameraOffset[0], this.selectedPos[1] - radiusY - this.cameraOffset[1], radiusX * 2, radiusY * 2, 0, 360, 1711276287);
				} else {
					Graphics.fillRect(graphics, this.selectedPos[0] - this.cameraOffset[0] - radiusX, this.selectedPos[1] - this.cameraOffset[1] - GameScene.tileHeight / 2, radiusX * 2, GameScene.tileHeight, 1711276287);
					Graphics.fillRect(graphics, this.selectedPos[0] - this.cameraOffset[0] - GameScene.tileWidth / 2, this.selectedPos[1] - this.cameraOffset[1] - radiusY, GameScene.tileWidth, radiusY - GameScene.tileHeight / 2, 1711276287);
					Graphics.fillRect(graphics, this.selectedPos[0] - this.cameraOffset[0] - GameScene.tileWidth / 2, GameScene.tileHeight / 2 + this.selectedPos[1] - this.cameraOffset[1], GameScene.tileWidth, radiusY - GameScene.tileHeight / 2, 1711276287);
				}
				Graphics.setColor(-16777216);
				this.targetCursor.setSequence(2);
				this.targetCursor.paintClipped(graphics, this.selectedPos[0] - 72 - this.cameraOffset[0], this.selectedPos[1] - this.cameraOffset[1], false, null);
				this.targetCursor.setSequence(4);
				this.targetCursor.paintClipped(graphics, this.selectedPos[0] - 72 - this.cameraOffset[0], this.selectedPos[1] - this.cameraOffset[1], false, null);
				// The sell price is a third of totalCost; numbers of 100 and above shift 4 pixels
				// left.
				int digitShift = this.selectedSoldier.totalCost / 3 < 100 ? 0 : -4;
				GameScene.drawNumber(graphics, this.selectedSoldier.totalCost / 3, this.numberFont1, 13, digitShift + (this.selectedPos[0] - 72 - this.cameraOffset[0] - GameCanvas.offsetX + 15) + 0, this.selectedPos[1] - this.cameraOffset[1] - GameCanvas.offsetY + 19 + 0, 0);
				if (this.selectedSoldier.kind == 1) {
					if (this.selectedSoldier.skillIds[0] > 0) {
						this.abilitySprites[this.selectedSoldier.slot * 2].setSequence(0);
						this.abilitySprites[this.selectedSoldier.slot * 2].paintClipped(graphics, this.selectedPos[0] - this.cameraOffset[0] + 52, this.selectedPos[1] - this.cameraOffset[1] - 52, false, null);
						if (this.selectedSoldier.skills[0].coolingDown && this.selectedSoldier.skills[0].cooldown[0] > 0) {
							// Cooldown sweep: progress is the elapsed share in degrees, and the
							// arc covers what remains, starting at progress + 270. A 200-tick
							// cooldown with 50 ticks left gives progress 270 and a 90-degree arc.
							int progress = (this.selectedSoldier.skills[0].cooldown[0] - this.selectedSoldier.skills[0].cooldown[1]) * 360 / this.selectedSoldier.skills[0].cooldown[0];
							Graphics.fillArc(graphics, this.selectedPos[0] - this.cameraOffset[0], this.selectedPos[1] - this.cameraOffset[1] - 104, 104, 104, progress + 270, 360 - progress,
									-1996554240);
							Graphics.setColor(-16777216);
						}
					}
					if (this.selectedSoldier.skillIds[1] > 0) {
						this.abilitySprites[this.selectedSoldier.slot * 2 + 1].setSequence(0);
						this.abilitySprites[this.selectedSoldier.slot * 2 + 1].paintClipped(graphics, this.selectedPos[0] - this.cameraOffset[0] + 52, this.selectedPos[1] - this.cameraOffset[1] + 52, false, null);
						if (this.selectedSoldier.skills[1].coolingDown && this.selectedSoldier.skills[1].cooldown[0] > 0) {
							int progress = (this.selectedSoldier.skills[1].cooldown[0] - this.selectedSoldier.skills[1].cooldown[1]) * 360 / this.selectedSoldier.skills[1].cooldown[0];
							Graphics.fillArc(graphics, this.selectedPos[0] - this.cameraOffset[0], this.selectedPos[1] - this.cameraOffset[1], 104, 104, progress + 270, 360 - progress, -1996554240);
							Graphics.setColor(-16777216);
						}
					}
				} else {
					// The upgrade button shows sequence 0 when an upgrade exists and is affordable
					// and 1 otherwise; its cost is drawn only while an upgrade exists.
					if (this.selectedSoldier.upgradeId != -1 && this.selectedSoldier.level < 3 && this.gold >= this.selectedSoldier.upgradeCost) {
						this.targetCursor.setSequence(0);
					} else {
						this.targetCursor.setSequence(1);
					}
					this.targetCursor.paintClipped(graphics, this.selectedPos[0] + 40 - this.cameraOffset[0], this.selectedPos[1] - this.cameraOffset[1], false, null);
					if (this.selectedSoldier.upgradeId != -1 && this.selectedSoldier.level < 3) {
						this.targetCursor.setSequence(3);
						this.targetCursor.paintClipped(graphics, this.selectedPos[0] + 40 - this.cameraOffset[0], this.selectedPos[1] - this.cameraOffset[1], false, null);
						int costShift = this.selectedSoldier.upgradeCost < 100 ? 0 : -4;
						GameScene.drawNumber(graphics, this.selectedSoldier.upgradeCost, this.numberFont1, 13, costShift + (this.selectedPos[0] + 25 + 30) - this.cameraOffset[0] - GameCanvas.offsetX + 0, this.selectedPos[1] - this.cameraOffset[1] + 34 - GameCanvas.offsetY + 0, 0);
					}
				}
			}
			if (this.placeDragActive) {
				if (this.dragIcon == null) {
					this.dragIcon = Bitmap2.load("icon1");
				}
				int iconW = GameScene.tileWidth / 2;
				int iconH = GameScene.tileHeight / 2;
				Graphics.drawImage(graphics, this.dragIcon, this.pointerCell[0] - this.cameraOffset[0] - iconW, this.pointerCell[1] - this.cameraOffset[1] - iconH, 0);
			}
			if (this.hudVisible) {
				this.drawHud(graphics);
			}
			if (GameScene.minimapOpen) {
				this.drawMinimap(graphics);
			}
			// The incoming-wave icon shows while waveTimer is between 0 and 97, clamped to the
			// screen. Off the left or top it sits 10 pixels in; past the right or bottom it sits
			// two tiles in.
			if (!GameScene.paused && !this.placing && this.waveTimer < 98 && this.waveTimer >= 0) {
				if (this.tanImage == null) {
					this.tanImage = Bitmap2.load("tan");
				}
				int screenX = this.spawnPoint[0];
				int screenY = this.spawnPoint[1];
				screenX = screenX <= this.cameraOffset[0] ? 10 : (screenX <= this.cameraOffset[0] + GameCanvas.screenWidth - GameScene.tileWidth ? this.spawnPoint[0] - this.cameraOffset[0] : (screenX > this.cameraOffset[0] + GameCanvas.screenWidth - GameScene.tileWidth ? GameCanvas.screenWidth - GameScene.tileWidth * 2 : screenX));
				screenY = screenY <= this.cameraOffset[1] ? 10 : (screenY <= this.cameraOffset[1] + GameCanvas.screenHeight - GameScene.tileHeight ? this.spawnPoint[1] - this.cameraOffset[1] : (screenY > this.cameraOffset[1] + GameCanvas.screenHeight - GameScene.tileHeight ? GameCanvas.screenHeight - GameScene.tileHeight * 2 : screenY));
				// blink faster as the next wave approaches
				boolean shouldDraw = false;
				// The blinking speeds up as the wave nears: hidden every 10th frame above 60,
				// every 6th frame above 30, and every other frame below 30 at 1x. At exactly 30 it
				// is not drawn.
				if (this.waveTimer > 60) {
					shouldDraw = this.waveTimer % 10 != 0;
				} else if (this.waveTimer > 30) {
					shouldDraw = this.waveTimer % 6 != 0;
				} else if (this.waveTimer < 30) {
					shouldDraw = this.gameSpeed == 1 ? this.waveTimer % 2 != 0 : this.waveTimer % 2 != 0 || this.waveTimer % 3 != 0;
				}
				if (shouldDraw) {
					Graphics.drawImage(graphics, this.tanImage, screenX, screenY, 0);
				}
			}
			if (GameScene.victory || this.defeatFlag) {
				if (this.endBanner == null) {
					this.endBanner = new Sprite(this.resourceFile, (short) 78);
					this.endBanner.setActive(true);
				}
				// The banner band grows 5 pixels per frame up to 132. The banner then slides in 20
				// pixels per frame and bannerTimer starts. The score lines appear at timer values
				// 25, 30, 35, 40, 45 and 50, and the next button at 60.
				Graphics.fillRect(graphics, 0, this.sceneHeight / 2 - this.bannerHeight / 2, this.sceneWidth, this.bannerHeight, 1711276032);
				Graphics.setColor(-16777216);
				Graphics.fillRect(graphics, 0, this.sceneHeight / 2 - this.bannerHeight / 2, 15, this.bannerHeight, -16777216);
				Graphics.fillRect(graphics, GameCanvas.screenWidth - 15, this.sceneHeight / 2 - this.bannerHeight / 2, 15, this.bannerHeight, -16777216);
				if (this.bannerHeight >= 132) {
					if (this.bannerSlide > 0) {
						this.bannerSlide -= 20;
					} else {
						this.bannerTimer++;
						this.bannerSlide = 0;
					}
					if (this.bannerTimer == 20) {
						GameScene.showResult = true;
						this.bannerTimer++;
					} else if (this.bannerTimer > 20) {
						this.bannerTimer++;
					}
					if (GameScene.victory) {
						this.endBanner.setSequence(0);
					}
					if (this.defeatFlag) {
						this.endBanner.setSequence(1);
					}
					this.endBanner.paintClipped(graphics, this.sceneWidth / 2 - this.bannerSlide, this.sceneHeight / 2, false, null);
					if (GameScene.showResult) {
						if (this.resultSprite == null) {
							this.resultSprite = new Sprite(this.resourceFile, (short) 64);
							this.resultSprite.collide(this.nextButtonRect, 1);
						}
						this.resultSprite.setSequence(0);
						this.resultSprite.paintClipped(graphics, this.sceneWidth / 2, this.sceneHeight / 2, false, null);
						if (GameCanvas.screenWidth == 480 && GameCanvas.screenHeight == 320) {
							if (this.bannerTimer > 25) {
								GameScene.drawNumber(graphics, this.baseHp * 100, this.numberFont1, 13, 220, 110, 0);
							}
							if (this.bannerTimer > 30) {
								GameScene.drawNumber(graphics, this.killCount, this.numberFont1, 13, 220, 139, 0);
							}
							if (this.bannerTimer > 35) {
								GameScene.drawNumber(graphics, this.goldBonus, this.numberFont1, 13, 220, 168, 0);
							}
							if (this.bannerTimer > 40) {
								GameScene.drawNumber(graphics, this.killBonus, this.numberFont1, 13, 220, 197, 0);
							}
							// Score is baseHp * 100 + killCount * 3 + goldBonus + killBonus,
							// raised by 1.3, 1.6 or 1.9 for GameScreen.levelSelect[1] 1, 2 or 3.
							// Example: 10 HP, 50 kills, 2000 and 300 give 3450, which becomes 4485
							// at 1.3. The best stage score is updated once the score line shows.
							int scoreValue = this.baseHp * 100 + this.killCount * 3 + this.goldBonus + this.killBonus;
							if (GameScreen.levelSelect[1] == 1) {
								scoreValue = (int) (scoreValue * 1.3F);
							} else if (GameScreen.levelSelect[1] == 2) {
								scoreValue = (int) (scoreValue * 1.6F);
							} else if (GameScreen.levelSelect[1] == 3) {
								scoreValue = (int) (scoreValue * 1.9F);
							}
							this.finalScore = scoreValue;
							if (this.bannerTimer > 45) {
								GameScene.drawNumber(graphics, this.finalScore, this.numberFont1, 13, 192, 230, 0);
								if (scoreValue > GameCanvas.stageScores[GameCanvas.level]) {
									GameCanvas.stageScores[GameCanvas.level] = scoreValue;
								}
								GameScene.drawNumber(graphics, GameCanvas.stageScores[GameCanvas.level], this.numberFont1, 13, 288, 230, 0);
							}
							if (this.bannerTimer > 50) {
								// The multiplier shown is the one handleInput applies to the
								// experience reward: 1 on defeat, 2 on victory, 4 with
								// shopItem1Owned.
								int multiplier = 1;
								if (GameScene.victory) {
									multiplier = 2;
									if (GameCanvas.shopItem1Owned) {
										multiplier = 4;
									}
								}
								GameScene.drawNumber(graphics, this.finalScore, this.numberFont1, 13, 192, 250, 0);
								Graphics.drawRegion(graphics, this.numberFont1, 257, 250, this.numberFont1.getWidth() - this.numberFont1.getWidth() / 13 * 2, 0, this.numberFont1.getWidth() / 13, this.numberFont1.getHeight(), 0);
								GameScene.drawNumber(graphics, multiplier, this.numberFont1, 13, 267, 250, 0);
							}
						} else {
							// Other screen sizes lay the panel out relative to the screen centre.
							if (this.bannerTimer > 25) {
								GameScene.drawNumber(graphics, this.baseHp * 100, this.numberFont1, 13, GameCanvas.screenWidth / 2 - 10, GameCanvas.screenHeight / 2 - 85, 0);
							}
							if (this.bannerTimer > 30) {
								GameScene.drawNumber(graphics, this.killCount, this.numberFont1, 13, GameCanvas.screenWidth / 2 - 10, GameCanvas.screenHeight / 2 - 30, 0);
							}
							if (this.bannerTimer > 35) {
								GameScene.drawNumber(graphics, this.goldBonus, this.numberFont1, 13, GameCanvas.screenWidth / 2 - 10, GameCanvas.screenHeight / 2 + 25, 0);
							}
							if (this.bannerTimer > 40) {
								GameScene.drawNumber(graphics, this.killBonus, this.numberFont1, 13, GameCanvas.screenWidth / 2 - 10, GameCanvas.screenHeight / 2 + 25 + 55, 0);
							}
							int scoreValue = this.baseHp * 100 + this.killCount * 3 + this.goldBonus + this.killBonus;
							if (GameScreen.levelSelect[1] == 1) {
								scoreValue = (int) (scoreValue * 1.3F);
							} else if (GameScreen.levelSelect[1] == 2) {
								scoreValue = (int) (scoreValue * 1.6F);
							} else if (GameScreen.levelSelect[1] == 3) {
								scoreValue = (int) (scoreValue * 1.9F);
							}
							this.finalScore = scoreValue;
							if (this.bannerTimer > 45) {
								GameScene.drawNumber(graphics, this.finalScore, this.numberFont1, 13, GameCanvas.screenWidth / 2 - 80, GameCanvas.screenHeight / 2 + 120, 0);
								if (scoreValue > GameCanvas.stageScores[GameCanvas.level]) {
									GameCanvas.stageScores[GameCanvas.level] = scoreValue;
								}
								GameScene.drawNumber(graphics, GameCanvas.stageScores[GameCanvas.level], this.numberFont1, 13, GameCanvas.screenWidth / 2 - 20, GameCanvas.screenHeight / 2 + 150, 0);
							}
							if (this.bannerTimer > 50) {
								int multiplier = 1;
								if (GameScene.victory) {
									multiplier = 2;
									if (GameCanvas.shopItem1Owned) {
										multiplier = 4;
									}
								}
								GameScene.drawNumber(graphics, this.finalScore, this.numberFont1, 13, GameCanvas.screenWidth / 2 + 70, GameCanvas.screenHeight / 2 + 120, 0);
								Graphics.drawRegion(graphics, this.numberFont1, GameCanvas.screenWidth / 2 + 135, GameCanvas.screenHeight / 2 + 120, this.numberFont1.getWidth() - 24, 0, 12, this.numberFont1.getHeight(), 0);
								GameScene.drawNumber(graphics, multiplier, this.numberFont1, 13, GameCanvas.screenWidth / 2 + 135 + 15, GameCanvas.screenHeight / 2 + 120, 0);
							}
						}
						if (this.bannerTimer > 60) {
							this.resultSprite.setSequence(1);
							this.resultSprite.paintClipped(graphics, this.sceneWidth / 2, this.sceneHeight / 2, false, null);
						}
					}
				} else {
					this.bannerHeight += 5;
				}
			}
			// Draws tinted bands at the top and bottom edges for three frames after an enemy
			// reaches the base.
			if (this.flashActive) {
				this.flashTimer++;
				Graphics.fillRect(graphics, 0, 0, GameCanvas.screenWidth, 30, 1191116800);
				Graphics.fillRect(graphics, 0, 30, GameCanvas.screenWidth, 10, 1056899072);
				Graphics.fillRect(graphics, 0, 40, GameCanvas.screenWidth, 10, 922681344);
				Graphics.fillRect(graphics, 0, 50, GameCanvas.screenWidth, 10, 788463616);
				Graphics.fillRect(graphics, 0, 60, GameCanvas.screenWidth, 10, 654245888);
				Graphics.fillRect(graphics, 0, 70, GameCanvas.screenWidth, 10, 520028160);
				Graphics.fillRect(graphics, 0, 80, GameCanvas.screenWidth, 5, 385810432);
				Graphics.fillRect(graphics, 0, 85, GameCanvas.screenWidth, 2, 419364864);
				Graphics.fillRect(graphics, 0, GameCanvas.screenHeight - 30, GameCanvas.screenWidth, 30, 1191116800);
				Graphics.fillRect(graphics, 0, GameCanvas.screenHeight - 30 - 10, GameCanvas.screenWidth, 10, 1056899072);
				Graphics.fillRect(graphics, 0, GameCanvas.screenHeight - 30 - 20, GameCanvas.screenWidth, 10, 922681344);
				Graphics.fillRect(graphics, 0, GameCanvas.screenHeight - 30 - 30, GameCanvas.screenWidth, 10, 788463616);
				Graphics.fillRect(graphics, 0, GameCanvas.screenHeight - 30 - 40, GameCanvas.screenWidth, 10, 654245888);
				Graphics.fillRect(graphics, 0, GameCanvas.screenHeight - 30 - 50, GameCanvas.screenWidth, 10, 520028160);
				Graphics.fillRect(graphics, 0, GameCanvas.screenHeight - 30 - 50 - 5, GameCanvas.screenWidth, 5, 385810432);
				Graphics.fillRect(graphics, 0, GameCanvas.screenHeight - 30 - 50 - 5 - 2, GameCanvas.screenWidth, 2, 150929408);
				if (this.flashTimer >= 3) {
					this.flashTimer = 0;
					this.flashActive = false;
				}
				Graphics.setColor(-16777216);
			}
			Graphics.setClip(graphics, GameCanvas.offsetX, 0, GameCanvas.offsetX + GameCanvas.designWidth / 2, GameCanvas.screenHeight);
			// holyAlpha bounces between 0 and 255 in steps of 25, so one full pulse takes 22
			// frames.
			if (this.holyLightOn) {
				this.holyAlpha += this.holyAlphaStep;
				if (this.holyAlpha >= 255) {
					this.holyAlphaStep = -25;
					this.holyAlpha = 255;
				} else if (this.holyAlpha <= 0) {
					this.holyAlphaStep = 25;
					this.holyAlpha = 0;
				}
				this.holyPaint.setAlpha(this.holyAlpha);
				graphics.getCanvas().drawBitmap(this.holyLightBitmap.getBitmap(), this.holyLightMatrix, this.holyPaint);
			} else {
				this.drawClouds(graphics);
			}
			if (GameScene.tutorialMode) {
				this.drawTutorialPanel(graphics);
			} else if (this.transitionActive) {
				if (this.transitionDelay > 0) {
					this.transitionDelay--;
					this.transitionSprite.setSequence(this.transitionStage);
					this.transitionSprite.paintClipped(graphics, this.sceneWidth / 2 + GameCanvas.offsetX, this.sceneHeight / 2 + GameCanvas.offsetY, false, null);
					if (this.transitionDelay <= 0) {
						if (this.transitionStage == 0) {
							this.transitionStage = 1;
							this.transitionY = 0;
						} else if (this.transitionStage == 1) {
							this.transitionActive = false;
							this.transitionY = 0;
							this.transitionStage = 0;
						}
					}
				} else {
					this.transitionY += 15;
					if (this.transitionY < this.sceneHeight / 2) {
						this.transitionSprite.setSequence(this.transitionStage);
						this.transitionSprite.paintClipped(graphics, this.sceneWidth / 2 + GameCanvas.offsetX, this.transitionY + 0, false, null);
					} else {
						this.transitionDelay = 30;
					}
				}
			}
		}
	}

	/**
	 * Frees what the help pages loaded: the help image, wrapped texts, panel and tip sprites and
	 * the four background images. Each is checked first, so the method also works when the pages
	 * were never opened.
	 */
	public final void releaseHelpResources() {
		if (this.helpImage != null) {
			if (!this.helpImage.getBitmap().isRecycled()) {
				this.helpImage.getBitmap().recycle();
			}
			this.helpImage.dispose();
			this.helpImage = null;
		}
		if (this.tutorialTexts != null) {
			for (int i = 0; i < this.tutorialTexts.length; i++) {
				if (this.tutorialTexts[i] != null) {
					this.tutorialTexts[i] = null;
				}
			}
			this.tutorialTexts = null;
		}
		if (this.panelSprite != null) {
			this.panelSprite.release();
			this.panelSprite = null;
		}
		if (this.tipSprite != null) {
			this.tipSprite.release();
			this.tipSprite = null;
		}
		for (int i = 0; i < this.backgroundImages.length; i++) {
			if (this.backgroundImages[i] != null && !this.backgroundImages[i].getBitmap().isRecycled()) {
				this.backgroundImages[i].getBitmap().recycle();
				this.backgroundImages[i].dispose();
				this.backgroundImages[i] = null;
			}
		}
	}

	/**
	 * Restores the battle to its start. It turns on the intro transition, clears flags, counters,
	 * overlays and boosts, and reloads base HP, gold and the first wave delay from the data table.
	 * It releases every actor and Bullet, zeroes drawOrder and marks all heroes undeployed.
	 * clearActors at the end also releases and empties the back and front sprite lists. dataTable
	 * and mapTiles must be loaded.
	 */
	public final void resetBattle() {
		this.transitionActive = true;
		this.frostBoost = false;
		this.frenzyBoost = false;
		this.currentWave = 0;
		this.spawnCount = 0;
		this.totalSoldierCost = 0;
		this.defeatFlag = false;
		GameScene.showResult = false;
		this.bannerHeight = 0;
		this.bannerSlide = this.sceneWidth / 2;
		// The camera starts one tile image right and one down, at the top-left of map image 5 in
		// the 4 by 4 grid.
		this.cameraOffset[0] = this.mapTiles[0].getWidth();
		this.cameraOffset[1] = this.mapTiles[0].getHeight();
		this.waveIndex = 0;
		this.waveStep = 0;
		this.baseHp = 20;
		this.killBonus = 0;
		this.gameSpeed = 1;
		GameScene.paused = false;
		this.placing = false;
		this.buildMode = false;
		this.selectionActive = false;
		this.dragging = false;
		GameScene.minimapOpen = false;
		this.shopPending = false;
		this.inputConsumed = false;
		this.actionPending = false;
		GameScene.shopOpen = false;
		this.touchStarted = false;
		this.waveSpawning = false;
		GameScene.canPlaceSoldier = false;
		this.wavesFinished = false;
		GameScene.victory = false;
		Item levelItem = this.dataTable.getItem(3, GameCanvas.level);
		this.baseHp = levelItem.getInt(14);
		this.gold = levelItem.getInt(15);
		this.goldBonus = this.gold;
		// Table level + 12 is the same wave table that initBattle selects for levels 0 to 14.
		this.waveTimer = this.dataTable.getItem(GameCanvas.level + 12, 0).getInt(3) * 1000 / 50;
		this.waveSpawning = false;
		// Removes actors from the front until none are left, marking soldiers and enemies dead
		// before releasing them.
		while (this.actors.size() > 0) {
			Object entity = this.actors.elementAt(0);
			if (entity instanceof Unit) {
				((Unit) entity).alive = false;
				((Unit) entity).setActive(false);
				((Unit) entity).detach();
				((Unit) entity).release();
				this.actors.remove(0);
				continue;
			}
			if (entity instanceof Monster) {
				((Monster) entity).alive = false;
				((Monster) entity).setActive(false);
				((Monster) entity).detach();
				((Monster) entity).release();
				this.actors.remove(0);
				continue;
			}
			((Sprite) entity).setActive(false);
			((Sprite) entity).release();
			this.actors.remove(0);
		}
		while (this.effects.size() > 0) {
			Bullet projectile = (Bullet) this.effects.elementAt(0);
			if (projectile != null) {
				projectile.release();
				this.effects.remove(0);
			}
		}
		for (int i = 0; i < GameScene.drawOrder.length; i++) {
			for (int j = 0; j < GameScene.drawOrder[i].length; j++) {
				GameScene.drawOrder[i][j] = 0;
			}
		}
		for (int i = 0; i < GameCanvas.heroList.size(); i++) {
			SaveData slot = (SaveData) GameCanvas.heroList.elementAt(i);
			if (slot.deployed) {
				slot.deployed = false;
			}
		}
		this.clearActors();
	}

	/**
	 * Frees the scene in numbered steps. Steps 1 to 5 free the parts of the resource file and the
	 * data table, and step 10 frees the actors and help resources. Step 20 frees the map images,
	 * 30 the fonts, and 40 the ability icons, cursor and minimap. Step 50 frees the preview and
	 * backdrop bitmaps, and 60 and 70 the HUD, shop, banner, result and card sprites. Steps 80 and
	 * 90 drop the lists and arrays, and 95 the light and cloud images and the map.
	 */
	@Override
	public final void onReleaseStep(int releaseStep) {
		int idx = 0;
		switch (releaseStep) {
			case 1:
				if (this.resourceFile.animManager != null) {
					this.resourceFile.animManager.dispose();
				}
				this.resourceFile.animManager = null;
				break;
			case 2:
				this.resourceFile.properties.release();
				this.resourceFile.properties = null;
				break;
			case 3:
				this.resourceFile.texts.clearTexts();
				this.resourceFile.texts = null;
				break;
			case 4:
				this.resourceFile.scripts.dispose();
				this.resourceFile.scripts = null;
				break;
			case 5:
				this.dataTable.release();
				this.dataTable = null;
				break;
			case 10:
				this.clearActors();
				this.releaseHelpResources();
				break;
			case 20:
				for (; idx < this.mapTiles.length; idx++) {
					if (this.mapTiles[idx] != null) {
						if (!this.mapTiles[idx].getBitmap().isRecycled()) {
							this.mapTiles[idx].getBitmap().recycle();
						}
						this.mapTiles[idx].dispose();
						this.mapTiles[idx] = null;
					}
				}
				this.mapTiles = null;
				break;
			case 30:
				if (this.numberFont2 != null) {
					if (!this.numberFont2.getBitmap().isRecycled()) {
						this.numberFont2.getBitmap().recycle();
					}
					this.numberFont2.dispose();
					this.numberFont2 = null;
				}
				if (this.numberFont1 != null) {
					if (!this.numberFont1.getBitmap().isRecycled()) {
						this.numberFont1.getBitmap().recycle();
					}
					this.numberFont1.dispose();
					this.numberFont1 = null;
				}
				break;
			case 40:
				for (; idx < this.abilitySprites.length; idx++) {
					if (this.abilitySprites[idx] != null) {
						this.abilitySprites[idx].release();
						this.abilitySprites[idx] = null;
					}
				}
				this.abilitySprites = null;
				if (this.targetCursor != null) {
					this.targetCursor.release();
					this.targetCursor = null;
				}
				if (this.minimap != null) {
					if (!this.minimap.getBitmap().isRecycled()) {
						this.minimap.getBitmap().recycle();
					}
					this.minimap.dispose();
					this.minimap = null;
				}
				break;
			case 50:
				if (this.rangeBitmap != null) {
					if (!this.rangeBitmap.getBitmap().isRecycled()) {
						this.rangeBitmap.getBitmap().recycle();
					}
					this.rangeBitmap.dispose();
					this.rangeBitmap = null;
				}
				if (this.backdropBitmap != null) {
					if (!this.backdropBitmap.getBitmap().isRecycled()) {
						this.backdropBitmap.getBitmap().recycle();
					}
					this.backdropBitmap.dispose();
					this.backdropBitmap = null;
				}
				break;
			case 60:
				if (this.hudSprite != null) {
					this.hudSprite.release();
					this.hudSprite = null;
				}
				if (this.shopPanel != null) {
					this.shopPanel.release();
					this.shopPanel = null;
				}
				if (this.endBanner != null) {
					this.endBanner.release();
					this.endBanner = null;
				}
				break;
			case 70:
				if (this.resultSprite != null) {
					this.resultSprite.release();
					this.resultSprite = null;
				}
				for (; idx < this.cardSprites.length; idx++) {
					if (this.cardSprites[idx] != null) {
						this.cardSprites[idx].release();
						this.cardSprites[idx] = null;
					}
				}
				this.cardSprites = null;
				if (this.arrowImage != null) {
					this.arrowImage.dispose();
					this.arrowImage = null;
				}
				break;
			case 80:
				if (this.transitionSprite != null) {
					this.transitionSprite.release();
					this.transitionSprite = null;
				}
				if (this.dragIcon != null) {
					if (!this.dragIcon.getBitmap().isRecycled()) {
						this.dragIcon.getBitmap().recycle();
					}
					this.dragIcon.dispose();
					this.dragIcon = null;
				}
				if (this.backSprites != null) {
					this.backSprites.removeAllElements();
					this.backSprites = null;
				}
				if (this.frontSprites != null) {
					this.frontSprites.removeAllElements();
					this.frontSprites = null;
				}
				if (this.overlaySprites != null) {
					this.overlaySprites.removeAllElements();
					this.overlaySprites = null;
				}
				if (this.drawList != null) {
					this.drawList.removeAllElements();
					this.drawList = null;
				}
				if (this.uiLayer != null) {
					this.uiLayer.dispose();
					this.uiLayer = null;
				}
				break;
			case 90:
				if (this.hints != null) {
					this.hints.removeAllElements();
					this.hints = null;
				}
				if (this.soldiers != null) {
					this.soldiers.removeAllElements();
					this.soldiers = null;
				}
				if (this.flyingEnemies != null) {
					this.flyingEnemies.removeAllElements();
					this.flyingEnemies = null;
				}
				if (this.enemies != null) {
					this.enemies.removeAllElements();
					this.enemies = null;
				}
				if (this.allEnemies != null) {
					this.allEnemies.removeAllElements();
					this.allEnemies = null;
				}
				if (this.effects != null) {
					this.effects.removeAllElements();
					this.effects = null;
				}
				this.pathTable = null;
				this.slotCosts = null;
				this.slotFlags = null;
				this.spawnPoint = null;
				break;
			case 95:
				if (this.holyLightBitmap != null && !this.holyLightBitmap.getBitmap().isRecycled()) {
					this.holyLightBitmap.getBitmap().recycle();
					this.holyLightBitmap.dispose();
					this.holyLightBitmap = null;
				}
				for (; idx < this.cloudImages.length; idx++) {
					if (this.cloudImages[idx] != null && !this.cloudImages[idx].getBitmap().isRecycled()) {
						this.cloudImages[idx].getBitmap().recycle();
						this.cloudImages[idx].dispose();
						this.cloudImages[idx] = null;
					}
				}
				this.cloudImages = null;
				// The map is unloaded last, after every sprite drawn on it has been released, and
				// a garbage collection is then requested.
				MapManager.unload();
				System.gc();
				break;
			default:
				break;
		}
	}
}
