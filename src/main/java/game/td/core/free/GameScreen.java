/*
 * Runs the menu-side screens of the game: the main menu, a text credit screen, help pages, a
 * scrolling entry list, the level picker, the deck builder, the equipment screen and the shop.
 * screenMode picks the branch in onLoadStep, draw and onReleaseStep, while update switches on
 * GameCanvas.currentScene and shares the same fields. onLoadStep is driven in phases 10, 30, 50,
 * 70 and 90, and later phases rely on earlier ones, as when the level picker's buttonRects is
 * built in phase 70 and filled further in phase 90. Each frame update reads the touch events from
 * the canvas, acts on taps and drags while the finger is down and on flicks and drops once it
 * lifts, then advances inertial scrolling; draw renders the state this leaves. onReleaseStep frees
 * the sprites, bitmaps and arrays layer by layer.
 */
package game.td.core.free;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;

import af.anim.Sprite;
import app.platform.Bitmap2;
import app.platform.Graphics;
import app.platform.TextPainter;
import app.props.Item;
import app.util.MathUtil;

import java.util.Vector;

/**
 * Menu-side screens: loads their resources step by step, draws them and
 * handles touch input for the active {@code screenMode}.
 */
public final class GameScreen
  implements LoadCallback, ReleaseCallback
{

  /** Level picker state: index 1 sub-level, 2 stage within the chapter, 3 chapter. */
  public static byte[] levelSelect = new byte[4];

  /** Id of the card shown on the equipment screen. */
  static byte selectedIndex = -1;

  /** Gold cost of the shop item that is about to be bought. */
  public static int goldCost = 0;

  /** Set while a purchase dialog is open; input handling is paused meanwhile. */
  public static boolean purchasePending = false;

  /**
   * Falling decorations for the main menu, created in load phase 90 and moved and drawn by
   * updateParticles on every draw.
   */
  Cell[] particles;
  /**
   * Tap rectangles filled at load time by the panel or icon sprites; the array has 8, 10 or 11
   * entries depending on the screen, and each index means a different button on each screen.
   */
  public int[][] buttonRects;
  /**
   * What a drag has picked up: a card id on the deck screen, or an index into the active inventory
   * list on the equipment screen; update reads it on release to complete the drop.
   */
  byte pressedIndex;
  /**
   * Wrapped help texts, 17 entries read from menu table 3; each help page shows three consecutive
   * entries, and the last page shows two.
   */
  String[][] pageLines;
  /**
   * The sprite fields are reused for different resource sheets depending on screenMode;
   * onReleaseStep frees each one in its own layer and nulls it, so draw code must not rely on one
   * outliving its screen.
   */
  Sprite panelSprite;
  Sprite iconSprite;
  Sprite goldSprite;
  Sprite unitSprite;
  Sprite towerSprite;
  Sprite menuSprite;
  Sprite costSprite;
  Sprite hudSprite;
  /**
   * Card shown on the equipment screen; its items array holds the resolved StageData for each of
   * the four itemIds, and the two must be kept in step.
   */
  SaveData currentCard;
  /**
   * On the main menu this is the highlighted entry 0..8, read back from iconSprite's sequence; on
   * the equipment screen it is the inventory tab 0..3 that picks one of the four equipped lists.
   */
  byte selectedTab;
  /**
   * Reused bitmap: the falling flower on the main menu, the first help page, the map preview on
   * the level picker and a digit strip for numbers on the equipment screen and the shop.
   */
  Bitmap2 backgroundImage;
  /**
   * Decoration drawn around the map preview on the level picker, or a second digit strip used for
   * the gold display in the shop.
   */
  Bitmap2 arrowImage;
  /**
   * Holds the credit text on mode 2 and the raw text of the selected entry on the list screen
   * before it is wrapped into textLines.
   */
  String publisherText;
  /**
   * Wrapped lines of the credit text, the list entry's text, or the shop item's title, depending
   * on the screen.
   */
  String[] textLines;
  /**
   * Wrapped description of the selected shop item or hero card, drawn below its picture.
   */
  String[] tipLines;

  /** Which screen this instance shows; selects the branch in loading, drawing and releasing. */
  byte screenMode = 0;

  /**
   * Passed in by the constructor; the main menu uses it as iconSprite's starting sequence, and the
   * equipment screen overwrites it with the tapped equipment slot 0..3 to know which item a drag
   * removes.
   */
  byte cardSlot = 0;

  /** 2x2 background tiles. */
  Bitmap2[] backgrounds = new Bitmap2[4];

  /** Set when the chosen map changes so that its preview bitmap is reloaded. */
  boolean mapChanged = false;

  /** Pairs of (card id, state) for the card row; state 0 = available, 1 = in the deck, 2 = not unlocked. */
  byte[][] slotStates = new byte[12][2];

  /** 5 deck slots holding card ids, -1 if empty. */
  public byte[] slotOccupants = new byte[5];

  byte pendingSlot = -1;

  /** Clip rect (x, y, w, h) for the card row. */
  short[] panelRect = new short[4];

  /** Active shop group 0..5. */
  byte costGroup = 0;

  /** Highlighted item within the active shop group. */
  byte selectedCost = 0;

  /** Item tapped last; tapping the same item again starts a purchase. */
  byte lastCost = 0;

  /** Item count per shop group. */
  final byte[] costCounts = {9, 15, 9, 5, 9, 3};

  /**
   * Prices of the nine hero cards that start at heroList index 3, read from column 16 of menu
   * table 1.
   */
  int[] towerCosts = new int[9];

  /** True if the tower is already owned and cannot be bought. */
  boolean[] towerLocked = new boolean[9];

  /**
   * Prices of all 41 buyable items from menu table 2, shared by shop groups 1 to 5 through fixed
   * offsets: group 1 at 0..14, group 4 at 15..23, group 3 at 24..28, group 2 at 29..37 and group 5
   * at 38..40, which sums the counts 15, 9, 5, 9 and 3.
   */
  int[] itemCosts = new int[41];

  /** True if the item is already owned and cannot be bought. */
  boolean[] itemLocked = new boolean[41];

  /**
   * Selected row 0..22 of the vertical list; draw uses it to fetch that entry's text from menu
   * table 0 and to highlight the row.
   */
  byte pageIndex = 0;

  /** Frame counter wrapping after 40. */
  int frameCounter = 0;

  /** True while a touch is held. */
  public boolean dragging = false;

  /** Touch points {x, y, time}. */
  public long[] touchDown = new long[3];
  /**
   * touchPrev is the point the last incremental drag step was measured from, and touchNow the
   * newest point; moving touchPrev up to touchNow after each step keeps the per-frame deltas from
   * adding up twice.
   */
  public long[] touchPrev = new long[3];
  public long[] touchNow = new long[3];

  /** Set after a touch has been acted on so it is not handled twice. */
  public boolean handled = false;

  // Tap-target rectangles {x, y, w, h} relative to the screen centre.
  public int[] enterRect = new int[4];
  /**
   * nextRect, prevRect, soundRect and enterRect are filled from main-menu sprites at load time;
   * backRect is set in the constructor and is used by several screens.
   */
  public int[] nextRect = new int[4];
  public int[] prevRect = new int[4];
  public int[] soundRect = new int[4];
  public int[] backRect = new int[4];

  /** Main menu item switch animation is running. */
  public boolean transitioning = false;
  /**
   * tabRect bounds the scrolling text panel and listRect the entry list on the list screen, both
   * filled from the panel sprite in load phase 10.
   */
  public int[] tabRect = new int[4];
  public int[] listRect = new int[4];

  /** Y of the scrolling text panel. */
  public int textScrollY = GameCanvas.screenHeight / 2 + 20;

  /** Set when the text of the selected entry has to be reloaded. */
  public boolean textLoaded = false;

  /** Drag mode: -1 none, 1 scrolling, 2 dragging an entry. */
  byte dragMode = -1;

  /** An entry is being dragged and is dropped on release. */
  boolean pendingSelect = false;
  /**
   * targetOffset is how far a flick should still carry the list and currentOffset how far it has
   * gone; the inertia block at the end of update steps currentOffset toward targetOffset and moves
   * the list by the same amount.
   */
  int targetOffset = 0;
  int currentOffset = 0;
  /**
   * Direction of the last flick: true makes the inertia step subtract from the list position,
   * false add to it.
   */
  boolean scrollLeft = false;
  /**
   * Set once the main-menu switch animation has reached its last frame; draw then fades the
   * transition layer out using fadeAlpha.
   */
  boolean fadeDone = false;
  /**
   * Alpha of the main-menu transition fade, counting down from 255 in steps of 25 and reset to 255
   * when the fade ends.
   */
  int fadeAlpha = 255;

  /**
   * Shop item last found by selectItem; it keeps its old value when no item matches.
   */
  StageData selectedItem = null;

  /** X of the horizontal item row. */
  int listX = 125;

  /** Distance between items in the horizontal row. */
  int itemSpacing = 110;

  /** Y of the vertical list. */
  int mapY = GameCanvas.offsetY + 140 + 40;

  /** Height of one row in the vertical list. */
  int rowHeight = 80;

  /** X of the card row. */
  int cardRowX = 138;

  /** Width of one card in the card row. */
  int cardWidth = 130;

  /** Icon of the dragged item, -1 if none. */
  byte draggedItemId = -1;

  /** More unlocked cards follow the current one. */
  boolean hasNextCard = false;

  /** Sliding to the next help page. */
  boolean closingMenu = false;

  /** Sliding to the previous help page. */
  boolean openingMenu = false;

  /**
   * Current help page; update moves it by one after each finished slide, and draw uses it to
   * decide which neighbouring pages to render and which page indicator to show.
   */
  byte pageNumber = 0;

  /** Horizontal slide offset of the help pages. */
  int slideOffset = 0;

  int savedSlideY = 0;

  /**
   * Number of falling particles; also divides the spawn band into that many evenly spaced columns
   * and heights.
   */
  int particleCount = 10;

  /** Number of particles that currently sway. */
  byte flyingCount = 0;

  /**
   * Canvas that owns this screen, used for touch events, the resource file, music and the menu
   * tables.
   */
  GameCanvas game;
  /**
   * Centre of the design area; sprites are painted around this point and several tap zones are
   * measured from it.
   */
  int centerX;
  int centerY;

  /**
   * Stores the mode and slot and places backRect, a 110 by 60 area at the top-left corner given
   * relative to the screen centre, as touchInRect expects.
   */
  public GameScreen(int mode, GameCanvas game, int slot)
  {
    this.game = game;
    centerX = GameCanvas.designWidth / 2;
    centerY = GameCanvas.designHeight / 2;
    screenMode = (byte) mode;
    cardSlot = (byte) slot;
    // With offsetX 0 and a design width of 800 this gives -400, so the back area starts at the
    // left edge once touchInRect adds half the screen width.
    backRect[0] = GameCanvas.offsetX - GameCanvas.designWidth / 2;
    backRect[1] = GameCanvas.offsetY - GameCanvas.designHeight / 2;
    backRect[2] = 110;
    backRect[3] = 60;
  }

  /**
   * Returns the id of the available card under screen x in the card row, or -1; cards can only be
   * taken while the fifth deck slot is empty, that is while the deck is not full.
   */
  private int slotAt(int x0, int cellWidth, long x)
  {
    byte result = -1;

    // A filled last slot means all five slots are taken, since drops fill the first empty slot and
    // removals close gaps.
    if (slotOccupants[4] < 0) {
      // Column under the touch; with x0 = 78, cellWidth = 130 and x = 400 this is (400 - 78) / 130
      // = 2. A negative x0 means the row has scrolled left, so its absolute value is added
      // instead.
      int skip = x0 >= 0 ? (int) ((x - x0) / cellWidth) : (int) ((Math.abs(x0) + x) / cellWidth);
      int l = 0;

      while (l < slotStates.length) {
        if (skip > 0) {
          skip--;
          l++;
          continue;
        }

        // Only state 0 (available) can be picked; a card already in the deck or not unlocked gives
        // -1, as does a column past the last card.
        if (slotStates[l][1] == 0) {
          return slotStates[l][0];
        }

        break;
      }

      return -1;
    }

    return result;
  }

  /**
   * Loads the details of shop item index in group: group 0 shows hero card index + 3, and the
   * other groups search allItems for an item with that icon id in the category the group maps to.
   */
  private void selectItem(int group, int index)
  {
    // Hero cards in the shop start at heroList index 3, matching the offset used for towerCosts
    // and towerLocked.
    if (group == 0 && index >= 0) {
      currentCard = (SaveData) GameCanvas.heroList.elementAt(index + 3);
      tipLines = TextPainter.wrapText(currentCard.name, 500);
    } else if (index >= 0) {
      // Linear scan of every item; the first match wins, and if none matches selectedItem,
      // textLines and tipLines are left as they were.
      for (int n = 0; n < GameCanvas.allItems.size(); n++) {
        StageData it = (StageData) GameCanvas.allItems.elementAt(n);

        // Groups 1 to 5 map to item categories 4, 36, 6, 5 and 37; the icon id alone is not unique
        // across groups.
        if (it.iconId == index && (group == 1 && it.category == 4 || group == 2 && it.category == 36 || group == 3 && it.category == 6
            || group == 4 && it.category == 5 || group == 5 && it.category == 37)) {
          selectedItem = it;
          if (group == 2 || group == 3 || group == 4 || group == 5) {
            textLines = TextPainter.wrapText(selectedItem.title, 480);
          }

          tipLines = TextPainter.wrapText(it.description, 500);
          return;
        }
      }
      return;
    }
  }

  /**
   * Draws the map decoration bitmap at fixed positions for each of the 15 maps, each time using
   * either the top or the bottom half of the bitmap; the last drawRegion argument varies per
   * placement.
   */
  public static void drawBorderSprites(Graphics g, Bitmap2 sp, int originX, int originY)
  {
    // Map index is stage plus chapter times 3, so chapter 2, stage 1 gives 7; it matches the level
    // number the level picker starts.
    switch (levelSelect[2] + levelSelect[3] * 3)
    {
    case 0:
      Graphics.drawRegion(g, sp, originX, originY + 180 - GameCanvas.offsetY, 0, 0, sp.getWidth(), sp.getHeight() / 2, 2);
      Graphics.drawRegion(g, sp, originX + 310, originY + 100 - GameCanvas.offsetY, 0, sp.getHeight() / 2, sp.getWidth(), sp.getHeight() / 2, 5);
      break;
    case 1:
      Graphics.drawRegion(g, sp, originX + 20, originY, 0, 0, sp.getWidth(), sp.getHeight() / 2, 6);
      Graphics.drawRegion(g, sp, originX + 370, originY + 170 - GameCanvas.offsetY, 0, sp.getHeight() / 2, sp.getWidth(), sp.getHeight() / 2, 6);
      break;
    case 2:
      Graphics.drawRegion(g, sp, originX + 390 - sp.getWidth(), originY + 170 - GameCanvas.offsetY, 0, 0, sp.getWidth(), sp.getHeight() / 2, 0);
      Graphics.drawRegion(g, sp, originX + 30, originY + 160 - GameCanvas.offsetY, 0, sp.getHeight() / 2, sp.getWidth(), sp.getHeight() / 2, 5);
      break;
    case 3:
      Graphics.drawRegion(g, sp, originX + 390 - sp.getWidth(), originY + 170 - GameCanvas.offsetY, 0, 0, sp.getWidth(), sp.getHeight() / 2, 0);
      Graphics.drawRegion(g, sp, originX + 60, originY + 140 - GameCanvas.offsetY, 0, sp.getHeight() / 2, sp.getWidth(), sp.getHeight() / 2, 5);
      Graphics.drawRegion(g, sp, originX + 360, originY, 0, 0, sp.getWidth(), sp.getHeight() / 2, 6);
      Graphics.drawRegion(g, sp, originX + 60, originY + 90, 0, sp.getHeight() / 2, sp.getWidth(), sp.getHeight() / 2, 6);
      break;
    case 4:
      Graphics.drawRegion(g, sp, originX, originY + 170 - GameCanvas.offsetY, 0, 0, sp.getWidth(), sp.getHeight() / 2, 2);
      Graphics.drawRegion(g, sp, originX + 210, originY + 20, 0, sp.getHeight() / 2, sp.getWidth(), sp.getHeight() / 2, 5);
      Graphics.drawRegion(g, sp, originX + 390 - sp.getWidth(), originY + 170 - GameCanvas.offsetY, 0, 0, sp.getWidth(), sp.getHeight() / 2, 0);
      break;
    case 5:
      Graphics.drawRegion(g, sp, originX + 380, originY + 230 - sp.getHeight() - GameCanvas.offsetY, 0, 0, sp.getWidth(), sp.getHeight() / 2, 5);
      Graphics.drawRegion(g, sp, originX + 90, originY + 80, 0, sp.getHeight() / 2, sp.getWidth(), sp.getHeight() / 2, 5);
      break;
    case 6:
      Graphics.drawRegion(g, sp, originX, originY + 90 - GameCanvas.offsetY, 0, 0, sp.getWidth(), sp.getHeight() / 2, 2);
      Graphics.drawRegion(g, sp, originX + 250, originY + 40, 0, sp.getHeight() / 2, sp.getWidth(), sp.getHeight() / 2, 2);
      Graphics.drawRegion(g, sp, originX + 150, originY + 230 - sp.getHeight() - GameCanvas.offsetY, 0, 0, sp.getWidth(), sp.getHeight() / 2, 4);
      Graphics.drawRegion(g, sp, originX + 300, originY + 70 - GameCanvas.offsetY, 0, sp.getHeight() / 2, sp.getWidth(), sp.getHeight() / 2, 5);
      break;
    case 7:
      Graphics.drawRegion(g, sp, originX + 390 - sp.getWidth(), originY + 60, 0, 0, sp.getWidth(), sp.getHeight() / 2, 0);
      Graphics.drawRegion(g, sp, originX + 150, originY, 0, sp.getHeight() / 2, sp.getWidth(), sp.getHeight() / 2, 5);
      break;
    case 8:
      Graphics.drawRegion(g, sp, originX, originY + 40, 0, 0, sp.getWidth(), sp.getHeight() / 2, 2);
      Graphics.drawRegion(g, sp, originX + 280, originY + 210, 0, sp.getHeight() / 2, sp.getWidth(), sp.getHeight() / 2, 2);
      Graphics.drawRegion(g, sp, originX + 180, originY, 0, 0, sp.getWidth(), sp.getHeight() / 2, 6);
      Graphics.drawRegion(g, sp, originX + 330, originY + 180, 0, sp.getHeight() / 2, sp.getWidth(), sp.getHeight() / 2, 6);
      break;
    case 9:
      Graphics.drawRegion(g, sp, originX + 390 - sp.getWidth(), originY + 120, 0, 0, sp.getWidth(), sp.getHeight() / 2, 0);
      Graphics.drawRegion(g, sp, originX + 200, originY + 20, 0, sp.getHeight() / 2, sp.getWidth(), sp.getHeight() / 2, 5);
      Graphics.drawRegion(g, sp, originX + 50, originY, 0, 0, sp.getWidth(), sp.getHeight() / 2, 6);
      Graphics.drawRegion(g, sp, originX + 350, originY, 0, 0, sp.getWidth(), sp.getHeight() / 2, 6);
      break;
    case 10:
      Graphics.drawRegion(g, sp, originX + 390 - sp.getWidth(), originY + 170, 0, 0, sp.getWidth(), sp.getHeight() / 2, 0);
      Graphics.drawRegion(g, sp, originX, originY + 100, 0, sp.getHeight() / 2, sp.getWidth(), sp.getHeight() / 2, 0);
      Graphics.drawRegion(g, sp, originX + 60, originY, 0, 0, sp.getWidth(), sp.getHeight() / 2, 6);
      break;
    case 11:
      Graphics.drawRegion(g, sp, originX, originY + 90 - GameCanvas.offsetY, 0, 0, sp.getWidth(), sp.getHeight() / 2, 2);
      Graphics.drawRegion(g, sp, originX + 390 - sp.getWidth(), originY + 100 - GameCanvas.offsetY, 0, sp.getHeight() / 2, sp.getWidth(), sp.getHeight() / 2, 2);
      Graphics.drawRegion(g, sp, originX + 130, originY + 230 - sp.getHeight() - GameCanvas.offsetY, 0, 0, sp.getWidth(), sp.getHeight() / 2, 5);
      break;
    case 12:
      Graphics.drawRegion(g, sp, originX + 90, originY, 0, 0, sp.getWidth(), sp.getHeight() / 2, 6);
      Graphics.drawRegion(g, sp, originX + 200, originY + 230 - sp.getHeight() - GameCanvas.offsetY, 0, sp.getHeight() / 2, sp.getWidth(), sp.getHeight() / 2, 6);
      Graphics.drawRegion(g, sp, originX + 260, originY, 0, 0, sp.getWidth(), sp.getHeight() / 2, 6);
      break;
    case 13:
    // Maps 13 and 14 share one layout, just as both load the same preview bitmap.
    case 14:
      Graphics.drawRegion(g, sp, originX + 180, originY, 0, 0, sp.getWidth(), sp.getHeight() / 2, 6);
      Graphics.drawRegion(g, sp, originX + 390 - sp.getWidth(), originY + 140, 0, sp.getHeight() / 2, sp.getWidth(), sp.getHeight() / 2, 2);
      Graphics.drawRegion(g, sp, originX, originY + 70, 0, 0, sp.getWidth(), sp.getHeight() / 2, 2);
      Graphics.drawRegion(g, sp, originX + 60, originY + 230 - sp.getHeight() - GameCanvas.offsetY, 0, 0, sp.getWidth(), sp.getHeight() / 2, 5);
      break;
    // Indices above 14 draw no decoration.
    default:
      break;
    }
  }

  /**
   * Resolves a card's stored item ids into StageData entries of allItems so that draw can read the
   * bonuses; a null card does nothing.
   */
  private static void linkCardItems(SaveData card)
  {
    if (card != null) {
      for (int l = 0; l < card.itemIds.length; l++) {
        // Slots with a negative id are skipped, so a slot's previous entry in items is left as it
        // is rather than cleared.
        if (card.itemIds[l] >= 0) {
          card.items[l] = (StageData) GameCanvas.allItems.elementAt(card.itemIds[l]);
        }
      }
    }
  }

  /**
   * Tests whether a touch lies strictly inside a rect given in design units relative to the screen
   * centre, scaling the rect to screen pixels. With an 800 by 480 screen, scale 1 and rect {-400,
   * -240, 110, 60} the area is x 0..110 and y 0..60, so a touch at (50, 30) hits.
   */
  private static boolean touchInRect(long[] point, int[] rect)
  {
    // The x >= 0 check makes the -1000 reset value miss every rect, so a stale touch never
    // triggers a button.
    return point[0] >= 0L && point[0] > GameCanvas.screenWidth / 2 + rect[0] * GameCanvas.scaleX
        && point[0] < GameCanvas.screenWidth / 2 + rect[0] * GameCanvas.scaleX + rect[2] * GameCanvas.scaleX
        && point[1] > GameCanvas.screenHeight / 2 + rect[1] * GameCanvas.scaleY
        && point[1] < GameCanvas.screenHeight / 2 + rect[1] * GameCanvas.scaleY + rect[3] * GameCanvas.scaleY;
  }

  /**
   * True if point lies within tolerance pixels of origin on both axes, exclusive; update uses it
   * to tell a tap from a drag, and the -1000 reset value never counts.
   */
  private static boolean touchNear(long[] origin, long[] point, int tolerance)
  {
    return point[0] >= 0L && point[0] > origin[0] - tolerance && point[0] < origin[0] + tolerance
        && point[1] > origin[1] - tolerance && point[1] < origin[1] + tolerance;
  }

  /**
   * Returns the card id in the deck slot under screen x, or -1; x0 and cellWidth are already in
   * screen pixels.
   */
  private int occupantAt(int x0, int cellWidth, long x)
  {
    byte result = -1;

    // Only checked while the first slot is filled; because gaps are closed on removal, an empty
    // first slot means an empty deck.
    if (slotOccupants[0] >= 0) {
      // With x0 = 49, cellWidth = 149 and x = 400 the slot is (400 - 49) / 149 = 2.
      int slot = (int) ((x - x0) / cellWidth);

      // Columns right of the fifth slot give -1.
      if (slot <= 4 && slotOccupants[slot] >= 0) {
        result = slotOccupants[slot];
      }
    }

    return result;
  }

  /**
   * Looks up a card among the first 12 heroes by id.
   */
  private static SaveData findCardById(int cardId)
  {
    SaveData match = null;

    // A negative id returns null; a non-negative id with no match returns the twelfth hero that
    // the loop read last.
    if (cardId >= 0) {
      for (int l = 0; l < 12; l++) {
        match = (SaveData) GameCanvas.heroList.elementAt(l);

        if (match.id == cardId) {
          return match;
        }
      }
    }

    return match;
  }

  /**
   * Moves, respawns and draws every particle once; it runs from draw, so the animation speed
   * follows the frame rate.
   */
  private void updateParticles(Graphics g)
  {
    // Particles fall and sway; below the screen they respawn at the top with new random values.
    for (int l = 0; l < particles.length; l++) {
      particles[l].y += particles[l].dy;
      particles[l].x += particles[l].dx + particles[l].sway;

      if (particles[l].swayingLeft) {
        particles[l].sway--;

        // Sway runs down to -7, then the direction flips and it runs up to 7, giving a
        // side-to-side drift added on top of dx.
        if (particles[l].sway < -6) {
          particles[l].swayingLeft = false;
          particles[l].swayingRight = true;
        }
      } else if (particles[l].swayingRight) {
        particles[l].sway++;

        if (particles[l].sway > 6) {
          particles[l].swayingLeft = true;
          particles[l].swayingRight = false;
        }
      }

      // A particle 50 units below the screen respawns above it with fresh speed, side, size and
      // mirroring.
      if (particles[l].y > GameCanvas.designHeight + 50) {
        // Start height is a random multiple of designHeight / particleCount above the top, so
        // respawned particles enter at staggered times.
        particles[l].y = -GameCanvas.designHeight / particleCount * MathUtil.randomBelow(particleCount);
        // Start x is a random one of particleCount evenly spaced columns across the middle half of
        // the design width.
        particles[l].x = GameCanvas.designWidth / 4 + GameCanvas.designWidth / 2 / particleCount * MathUtil.randomBelow(particleCount);
        particles[l].dy = MathUtil.randomBetween(2, 5);
        particles[l].dx = MathUtil.randomBetween(-2, 3);

        if (MathUtil.randomBetween(0, 2) == 0) {
          particles[l].mirrored = true;
        } else {
          particles[l].mirrored = false;
        }

        // A respawning particle that was swaying gives up its place in flyingCount before the new
        // sway decision is made.
        if (particles[l].swayingLeft || particles[l].swayingRight) {
          flyingCount--;
        }

        particles[l].scaleIndex = (byte) MathUtil.randomBetween(0, 3);

        // At most a few slow particles sway at once.
        if (particles[l].dx != 0 && particles[l].dx != 1 && particles[l].dx != -1 || particles[l].dy != 2 || flyingCount > 2) {
          particles[l].swayingLeft = false;
          particles[l].swayingRight = false;
        } else {
          particles[l].swayingLeft = true;
          particles[l].dy = 1;
          flyingCount++;
        }
      }

      // mirrored and non-mirrored particles differ only in the last drawImage argument, 2 instead
      // of 0.
      if (particles[l].mirrored) {
        if (particles[l].scaleIndex == 0) {
          Graphics.drawImage(g, backgroundImage, GameCanvas.offsetX + particles[l].x, GameCanvas.offsetY + particles[l].y, 2);
        } else if (particles[l].scaleIndex == 1) {
          // Sizes 1 and 2 draw the bitmap at 0.7 and 0.5 scale into a new full-size bitmap every
          // frame for every such particle, then draw that bitmap.
          Bitmap2 scaled = Bitmap2.create(backgroundImage.getWidth(), backgroundImage.getHeight());
          Graphics scaledGraphics = scaled.getGraphics();
          Matrix scale = new Matrix();
          scale.reset();
          scale.setScale(0.7F, 0.7F);
          scale.postTranslate(0.0F, 0.0F);
          scaledGraphics.getCanvas().drawBitmap(backgroundImage.getBitmap(), scale, null);
          Graphics.drawImage(g, scaled, GameCanvas.offsetX + particles[l].x, GameCanvas.offsetY + particles[l].y, 2);
        } else if (particles[l].scaleIndex == 2) {
          Bitmap2 scaled = Bitmap2.create(backgroundImage.getWidth(), backgroundImage.getHeight());
          Graphics scaledGraphics = scaled.getGraphics();
          Matrix scale = new Matrix();
          scale.reset();
          scale.setScale(0.5F, 0.5F);
          scale.postTranslate(0.0F, 0.0F);
          scaledGraphics.getCanvas().drawBitmap(backgroundImage.getBitmap(), scale, null);
          Graphics.drawImage(g, scaled, GameCanvas.offsetX + particles[l].x, GameCanvas.offsetY + particles[l].y, 2);
        }
      } else if (particles[l].scaleIndex == 0) {
        Graphics.drawImage(g, backgroundImage, GameCanvas.offsetX + particles[l].x, GameCanvas.offsetY + particles[l].y, 0);
      } else if (particles[l].scaleIndex == 1) {
        Bitmap2 scaled = Bitmap2.create(backgroundImage.getWidth(), backgroundImage.getHeight());
        Graphics scaledGraphics = scaled.getGraphics();
        Matrix scale = new Matrix();
        scale.reset();
        scale.setScale(0.7F, 0.7F);
        scale.postTranslate(0.0F, 0.0F);
        scaledGraphics.getCanvas().drawBitmap(backgroundImage.getBitmap(), scale, null);
        Graphics.drawImage(g, scaled, GameCanvas.offsetX + particles[l].x, GameCanvas.offsetY + particles[l].y, 0);
      } else if (particles[l].scaleIndex == 2) {
        Bitmap2 scaled = Bitmap2.create(backgroundImage.getWidth(), backgroundImage.getHeight());
        Graphics scaledGraphics = scaled.getGraphics();
        Matrix scale = new Matrix();
        scale.reset();
        scale.setScale(0.5F, 0.5F);
        scale.postTranslate(0.0F, 0.0F);
        scaledGraphics.getCanvas().drawBitmap(backgroundImage.getBitmap(), scale, null);
        Graphics.drawImage(g, scaled, GameCanvas.offsetX + particles[l].x, GameCanvas.offsetY + particles[l].y, 0);
      }
    }
  }

  /**
   * Converts screen x into an item index of a horizontal row whose left edge is at x0 in design
   * units. With scale 1, x0 = 80, itemWidth = 110 and x = 300 the index is (300 - 80) / 110 = 2.
   */
  private static int itemIndexAt(int x0, int itemWidth, long x)
  {
    // Width and origin are scaled to screen pixels so they compare directly with the raw touch x.
    int w = (int) (itemWidth * GameCanvas.scaleX);
    int scaledX0 = (int) (x0 * GameCanvas.scaleX);

    // A negative origin means the row has scrolled past the left edge, so its absolute value is
    // added to x.
    return scaledX0 >= 0 ? (int) ((x - scaledX0) / w) : (int) ((Math.abs(scaledX0) + x) / w);
  }

  /**
   * Advances the screen by one frame: runs help-page slides, reads touch events, acts on the
   * finished gesture on release or on the current one while pressed, then applies inertial
   * scrolling and finishes the main-menu switch animation.
   */
  public final void update()
  {
    // Item count of the active inventory tab, needed only to clamp the equipment list at the end.
    int count = 0;

    // While a purchase dialog is open the whole screen stands still, including frameCounter and
    // inertia.
    if (purchasePending) {
      return;
    }

    // frameCounter takes the values 0..40; the shop uses 39 and 40 to flash a button.
    frameCounter++;
    if (frameCounter > 40) {
      frameCounter = 0;
    }

    // In scene 6 a tilt starts a page slide; a running slide returns early so no touch is handled
    // until it lands.
    if (GameCanvas.currentScene == 6) {
      if (!closingMenu && !openingMenu) {
        // A tilt of 1 goes back unless on page 0; -1 goes forward unless on the last page, which
        // is 6, or 9 when hasExtraPages is set.
        if (MainMidlet.tiltDirection == 1) {
          if (pageNumber != 0) {
            openingMenu = true;
          }
        } else if (MainMidlet.tiltDirection == -1
            && (!GameCanvas.hasExtraPages && pageNumber != 6 || GameCanvas.hasExtraPages && pageNumber != 9)) {
          closingMenu = true;
        }
      }

      // Slides 50 units per frame. With designWidth 800 on page 0, slideOffset falls to -850, is
      // clamped to -800 and pageNumber becomes 1; clearing tilt and touch events stops the same
      // gesture from starting another slide.
      if (closingMenu) {
        slideOffset -= 50;
        // The bound is the left edge of the next page, so the offset always comes to rest at a
        // whole multiple of the page width.
        if (slideOffset < -(pageNumber + 1) * GameCanvas.designWidth) {
          slideOffset = -(pageNumber + 1) * GameCanvas.designWidth;
          pageNumber++;
          closingMenu = false;
          MainMidlet.tiltDirection = 0;
          game.clearTouchEvents();
        }
        return;
      }

      // Mirror of the forward slide, resting on the left edge of the previous page.
      if (openingMenu) {
        slideOffset += 50;
        if (slideOffset > -((pageNumber - 1) * GameCanvas.designWidth)) {
          slideOffset = -((pageNumber - 1) * GameCanvas.designWidth);
          pageNumber--;
          openingMenu = false;
          MainMidlet.tiltDirection = 0;
          game.clearTouchEvents();
        }
        return;
      }
    }

    // pressed tells whether a finger is down; messages holds the points of the current gesture,
    // oldest first.
    boolean pressed = game.isTouching();
    Vector messages = game.getTouchEvents();

    // Release branch: the gesture has ended, so it is interpreted as a whole using touchDown and
    // touchNow, and afterwards all touch state is reset.
    if (!pressed) {
      dragging = false;

      // Pending events are dropped so the next press starts a fresh gesture.
      if (messages != null && messages.size() != 0) {
        game.clearTouchEvents();
        messages.removeAllElements();
      }

      switch (GameCanvas.currentScene) {
      case 6:
        // savedSlideY only records the offset and is not read here.
        savedSlideY = slideOffset;
        // A swipe of more than 10 pixels to the right goes back a page and one to the left goes
        // forward; this path stops at page 6 whatever hasExtraPages holds.
        if (!openingMenu && touchNow[0] - touchDown[0] > 10L && pageNumber != 0) {
          openingMenu = true;
          break;
        }
        if (!closingMenu && touchNow[0] - touchDown[0] < -10L && pageNumber != 6) {
          closingMenu = true;
        }
        break;
      case 11:
        // dragMode 1 means the list was being scrolled; only a gesture shorter than 500 ms counts
        // as a flick and sets the inertia target.
        if (dragMode == 1) {
          // A quick flick keeps the list scrolling.
          if (touchNow[2] - touchDown[2] < 500L) {
            if (touchNow[1] > touchDown[1]) {
              scrollLeft = false;
            } else {
              scrollLeft = true;
            }
            int elapsed = (int) (touchNow[2] - touchDown[2]);
            // Speed is pixels per millisecond; a 300 pixel move in 100 ms gives 3 and thus a
            // target of 4 rows, 320 units with rowHeight 80. Moving down sets scrollLeft false, so
            // the list keeps moving down.
            int speed = (int) Math.abs(touchNow[1] - touchDown[1]) / elapsed;
            if (speed >= 3) {
              targetOffset = rowHeight * 4;
            } else if (speed >= 2) {
              targetOffset = rowHeight * 3;
            } else if (speed > 0) {
              targetOffset = rowHeight * 2;
            }
            currentOffset = 0;
          }
          break;
        }
        // A tap of under 5 pixels that started inside the list selects the row under it.
        if (touchNear(touchDown, touchNow, 5) && touchInRect(touchDown, listRect)) {
          GameCanvas.audio.play(2);
          // Row from the touch y: with scale 1 and mapY 180 a tap at y 300 gives (300 - 140) / 80
          // = 2. Only rows 0..22 set textLoaded, which makes draw reload the entry text.
          pageIndex = (byte) ((touchDown[1] - (int) ((mapY - 40) * GameCanvas.scaleY)) / (int) (rowHeight * GameCanvas.scaleY));
          if (pageIndex >= 0 && pageIndex < 23) {
            textLoaded = true;
          }
        }
        break;
      case 13:
        // A card was picked up; which half of the screen the drag started and ended in decides
        // between adding it to the deck and removing it.
        if (pendingSelect) {
          pendingSelect = false;
          if (touchDown[1] > GameCanvas.screenHeight / 2) {
            // Dropped from the card row into the deck.
            if (touchNow[1] < GameCanvas.screenHeight / 2) {
              // The card goes into the first empty deck slot, and its row is marked as in the
              // deck.
              for (int i = 0; i < slotOccupants.length; i++) {
                if (slotOccupants[i] < 0) {
                  slotOccupants[i] = pressedIndex;
                  break;
                }
              }
              // Rows are matched by card id, since slotStates is built in heroList order and does
              // not change with the deck.
              for (int i = 0; i < slotStates.length; i++) {
                if (slotStates[i][0] == pressedIndex) {
                  slotStates[i][1] = 1;
                }
              }
            }
          } else if (touchNow[1] > GameCanvas.screenHeight / 2) {
            // Dragged out of the deck.
            for (int i = 0; i < slotOccupants.length; i++) {
              // Row j of slotStates and heroList index j describe the same card, as load phase 30
              // builds them, so the card object is fetched by the same index.
              if (slotOccupants[i] == pressedIndex) {
                for (int j = 0; j < slotStates.length; j++) {
                  if (slotStates[j][0] == slotOccupants[i]) {
                    slotStates[j][1] = 0;
                    SaveData card = (SaveData) GameCanvas.heroList.elementAt(j);
                    card.inDeck = false;
                    slotOccupants[i] = -1;
                    card.slot = -1;
                    break;
                  }
                }
                break;
              }
            }
            // One pass moving each occupant left into an empty slot closes the gap left by the
            // removal; [0, -1, 3, -1, -1] becomes [0, 3, -1, -1, -1].
            for (int i = 0; i < slotOccupants.length; i++) {
              if (i < slotOccupants.length - 1 && slotOccupants[i] < 0 && slotOccupants[i + 1] >= 0) {
                slotOccupants[i] = slotOccupants[i + 1];
                slotOccupants[i + 1] = -1;
              }
            }
            // Marks every card still in a slot as in the deck; rows of removed cards were already
            // set back to 0.
            for (int i = 0; i < slotStates.length; i++) {
              for (int j = 0; j < slotOccupants.length; j++) {
                if (slotStates[i][0] == slotOccupants[j]) {
                  slotStates[i][1] = 1;
                  break;
                }
              }
            }
          }
        }

        // A tap of under 3 pixels on the card row or the deck band opens the tapped card on the
        // equipment screen.
        if (touchDown[0] > (centerX - 330) * GameCanvas.scaleX && touchDown[0] < (centerX + 330) * GameCanvas.scaleX
            && (touchDown[1] > (centerY + 35) * GameCanvas.scaleY && touchDown[1] < (centerY + 140) * GameCanvas.scaleY
                || touchDown[1] > (centerY - 110) * GameCanvas.scaleY && touchDown[1] < (centerY - 20) * GameCanvas.scaleY)
            && touchNear(touchDown, touchNow, 3)) {
          // Writes inDeck and slot for the first card marked as in the deck, then stops.
          for (int i = 0; i < 12; i++) {
            SaveData card = (SaveData) GameCanvas.heroList.elementAt(i);
            if (slotStates[i][1] == 1) {
              card.inDeck = true;
              for (int j = 0; j < slotOccupants.length; j++) {
                if (slotOccupants[j] == card.id) {
                  card.slot = (byte) j;
                  break;
                }
              }
              break;
            }
          }

          // Taps in the lower half hit the scrollable card row, taps in the upper half the deck;
          // both helpers return -1 for empty or unavailable positions.
          if (touchDown[1] >= GameCanvas.screenHeight / 2) {
            selectedIndex = (byte) slotAt((int) ((cardRowX - 60) * GameCanvas.scaleX), (int) (cardWidth * GameCanvas.scaleX), touchDown[0]);
          } else {
            selectedIndex = (byte) occupantAt((int) (49.0F * GameCanvas.scaleX), (int) (149.0F * GameCanvas.scaleX), touchDown[0]);
          }

          // Before leaving, every in-deck card gets its inDeck flag and slot index written back,
          // so the deck survives the scene change.
          if (selectedIndex != -1) {
            for (int i = 0; i < slotStates.length; i++) {
              SaveData card = (SaveData) GameCanvas.heroList.elementAt(i);
              if (slotStates[i][1] == 1) {
                card.inDeck = true;
                for (int j = 0; j < slotOccupants.length; j++) {
                  if (slotOccupants[j] == card.id) {
                    card.slot = (byte) j;
                  }
                }
              }
            }
            GameCanvas.fadeToScene(14);
          }
        }

        if (dragMode == 1) {
          // Same flick rule as the list, horizontally and in card widths, with the direction taken
          // from the x movement.
          if (touchNow[2] - touchDown[2] < 500L) {
            if (touchNow[0] > touchDown[0]) {
              scrollLeft = false;
            } else {
              scrollLeft = true;
            }
            int elapsed = (int) (touchNow[2] - touchDown[2]);
            // A 200 pixel move in 100 ms gives speed 2 and a target of 3 cards, 390 units with
            // cardWidth 130.
            int speed = (int) Math.abs(touchNow[0] - touchDown[0]) / elapsed;
            if (speed >= 3) {
              targetOffset = cardWidth * 4;
            } else if (speed >= 2) {
              targetOffset = cardWidth * 3;
            } else if (speed > 0) {
              targetOffset = cardWidth * 2;
            }
            currentOffset = 0;
          }
          break;
        }
        if (dragMode == 2) {
          long[] dropPoint = touchNow;
        }
        break;
      case 14:
        if (dragMode == 1) {
          if (touchNow[2] - touchDown[2] < 500L) {
            if (touchNow[0] > touchDown[0]) {
              scrollLeft = false;
            } else {
              scrollLeft = true;
            }
            int elapsed = (int) (touchNow[2] - touchDown[2]);
            int speed = (int) Math.abs(touchNow[0] - touchDown[0]) / elapsed;
            if (speed >= 3) {
              targetOffset = itemSpacing * 4;
            } else if (speed >= 2) {
              targetOffset = itemSpacing * 3;
            } else if (speed > 0) {
              targetOffset = itemSpacing * 2;
            }
            currentOffset = 0;
          }
          break;
        }
        // A drag on the equipment screen ended; 320 is a raw screen y splitting the card area
        // above from the inventory row below.
        if (pendingSelect) {
          pendingSelect = false;
          if (touchDown[1] > 320L) {
            // Dropped from the inventory onto the card: equip, returning the old item.
            if (touchNow[1] < 320L) {
              // Dropping an inventory item onto the card equips it in the slot of the active tab;
              // the index check guards against an entry that is no longer in the list.
              if (selectedTab == 0 && GameCanvas.equippedA.size() > 0 && pressedIndex < GameCanvas.equippedA.size()) {
                if (currentCard.itemIds[0] >= 0) {
                  // An item already in that slot goes back into the inventory as a new entry built
                  // from its id before being replaced.
                  GameCanvas.equippedA.add(new StageData(currentCard.itemIds[0]));
                }
                // The entry's slot field is used as the item's index into allItems.
                currentCard.itemIds[0] = ((StageData) GameCanvas.equippedA.elementAt(pressedIndex)).slot;
                currentCard.items[0] = (StageData) GameCanvas.allItems.elementAt(currentCard.itemIds[0]);
                GameCanvas.equippedA.remove(pressedIndex);
                break;
              }
              if (selectedTab == 1 && GameCanvas.equippedB.size() > 0 && pressedIndex < GameCanvas.equippedB.size()) {
                if (currentCard.itemIds[1] >= 0) {
                  GameCanvas.equippedB.add(new StageData(currentCard.itemIds[1]));
                }
                currentCard.itemIds[1] = ((StageData) GameCanvas.equippedB.elementAt(pressedIndex)).slot;
                currentCard.items[1] = (StageData) GameCanvas.allItems.elementAt(currentCard.itemIds[1]);
                GameCanvas.equippedB.remove(pressedIndex);
                break;
              }
              if (selectedTab == 2 && GameCanvas.equippedC.size() > 0 && pressedIndex < GameCanvas.equippedC.size()) {
                if (currentCard.itemIds[2] >= 0) {
                  GameCanvas.equippedC.add(new StageData(currentCard.itemIds[2]));
                }
                currentCard.itemIds[2] = ((StageData) GameCanvas.equippedC.elementAt(pressedIndex)).slot;
                currentCard.items[2] = (StageData) GameCanvas.allItems.elementAt(currentCard.itemIds[2]);
                GameCanvas.equippedC.remove(pressedIndex);
                break;
              }
              if (selectedTab == 3 && GameCanvas.equippedD.size() > 0 && pressedIndex < GameCanvas.equippedD.size()) {
                if (currentCard.itemIds[3] >= 0) {
                  GameCanvas.equippedD.add(new StageData(currentCard.itemIds[3]));
                }
                currentCard.itemIds[3] = ((StageData) GameCanvas.equippedD.elementAt(pressedIndex)).slot;
                currentCard.items[3] = (StageData) GameCanvas.allItems.elementAt(currentCard.itemIds[3]);
                GameCanvas.equippedD.remove(pressedIndex);
              }
            }
            break;
          }
          // Dragged off the card: unequip.
          if (touchNow[1] > 320L) {
            // An empty card slot makes the drop do nothing.
            if (cardSlot == 0 && currentCard.items[0] != null) {
              GameCanvas.equippedA.add(new StageData(currentCard.items[0].slot));
              currentCard.items[0] = null;
              currentCard.itemIds[0] = -1;
              break;
            }
            if (cardSlot == 1 && currentCard.items[1] != null) {
              GameCanvas.equippedB.add(new StageData(currentCard.items[1].slot));
              currentCard.items[1] = null;
              currentCard.itemIds[1] = -1;
              break;
            }
            if (cardSlot == 2 && currentCard.items[2] != null) {
              GameCanvas.equippedC.add(new StageData(currentCard.items[2].slot));
              currentCard.items[2] = null;
              currentCard.itemIds[2] = -1;
              break;
            }
            if (cardSlot == 3 && currentCard.items[3] != null) {
              GameCanvas.equippedD.add(new StageData(currentCard.items[3].slot));
              currentCard.items[3] = null;
              currentCard.itemIds[3] = -1;
            }
          }
        }
        break;
      case 15:
        if (dragMode == 1) {
          if (touchNow[2] - touchDown[2] < 500L) {
            if (touchNow[0] > touchDown[0]) {
              scrollLeft = false;
            } else {
              scrollLeft = true;
            }
            int elapsed = (int) (touchNow[2] - touchDown[2]);
            int speed = (int) Math.abs(touchNow[0] - touchDown[0]) / elapsed;
            if (speed >= 3) {
              targetOffset = itemSpacing * 4;
            } else if (speed >= 2) {
              targetOffset = itemSpacing * 3;
            } else if (speed > 0) {
              targetOffset = itemSpacing * 2;
            }
            currentOffset = 0;
          }
          break;
        }
        // A tap of under 5 pixels in the shop's item row, without scrolling, selects an item or,
        // on the item already selected, starts buying it.
        if (dragMode != 2 && touchNear(touchDown, touchNow, 5) && touchInRect(touchDown, buttonRects[6])) {
          byte previous = selectedCost;
          // The row's left edge is listX - 45 shifted by offsetX; itemIndexAt scales it to screen
          // pixels.
          selectedCost = (byte) itemIndexAt(listX - 45 + GameCanvas.offsetX, itemSpacing, touchDown[0]);
          // A second tap on the same item starts the purchase.
          if (lastCost == selectedCost) {
            // Owned items cost 0 so no purchase starts. lastCost is reset to 0 when a group opens,
            // so the first tap on item 0 already counts as the second.
            if (costGroup == 0) {
              if (towerLocked[selectedCost]) {
                goldCost = 0;
              } else {
                goldCost = towerCosts[selectedCost];
              }
            } else if (costGroup == 1) {
              if (itemLocked[selectedCost]) {
                goldCost = 0;
              } else {
                goldCost = itemCosts[selectedCost];
              }
            } else if (costGroup == 2) {
              // Group 2 items start at 15 + 9 + 5 = 29 in the shared arrays, following groups 1, 4
              // and 3.
              if (itemLocked[selectedCost + costCounts[1] + costCounts[4] + costCounts[3]]) {
                goldCost = 0;
              } else {
                goldCost = itemCosts[selectedCost + costCounts[1] + costCounts[4] + costCounts[3]];
              }
            } else if (costGroup == 3) {
              if (itemLocked[selectedCost + costCounts[1] + costCounts[4]]) {
                goldCost = 0;
              } else {
                goldCost = itemCosts[selectedCost + costCounts[1] + costCounts[4]];
              }
            } else if (costGroup == 4) {
              if (itemLocked[selectedCost + costCounts[1]]) {
                goldCost = 0;
              } else {
                goldCost = itemCosts[selectedCost + costCounts[1]];
              }
            } else if (costGroup == 5) {
              // Group 5 has no owned flags in itemLocked; its item 1 is marked owned through
              // shopItem1Owned instead.
              if (GameCanvas.shopItem1Owned && selectedCost == 1) {
                goldCost = 0;
              } else {
                goldCost = itemCosts[selectedCost + costCounts[1] + costCounts[2] + costCounts[3] + costCounts[4]];
              }
            }
            // Enough gold opens purchase dialog 6 and freezes update until the dialog clears
            // purchasePending; too little sets the text and shows message 10.
            if (goldCost > 0) {
              if (goldCost <= GameCanvas.gold) {
                MainMidlet.showMessage(6);
                purchasePending = true;
                break;
              }
              // The text is placed in pendingText before showMessage is called.
              MainMidlet.activity.pendingText = "Lack of gold!";
              MainMidlet.showMessage(10);
            }
            break;
          }
          // A tap past the last item of the group keeps the previous selection.
          if (costGroup == 0) {
            if (selectedCost >= costCounts[0]) {
              selectedCost = previous;
            }
          } else if (costGroup == 1) {
            if (selectedCost >= costCounts[1]) {
              selectedCost = previous;
            }
          } else if (costGroup == 2) {
            if (selectedCost >= costCounts[2]) {
              selectedCost = previous;
            }
          } else if (costGroup == 3) {
            if (selectedCost >= costCounts[3]) {
              selectedCost = previous;
            }
          } else if (costGroup == 4) {
            if (selectedCost >= costCounts[4]) {
              selectedCost = previous;
            }
          } else if (costGroup == 5 && selectedCost >= costCounts[5]) {
            selectedCost = previous;
          }
          lastCost = selectedCost;
          selectItem(costGroup, selectedCost);
        }
        break;
      default:
        break;
      }

      // Resets all gesture state; -1000 puts every touch point outside each tap test, as
      // touchInRect and touchNear require x >= 0.
      draggedItemId = -1;
      dragMode = -1;
      handled = false;
      // touchPrev, touchDown and touchNow may be the same array object, so all three are
      // overwritten in place.
      touchPrev[1] = -1000L;
      touchPrev[0] = -1000L;
      touchDown[1] = -1000L;
      touchDown[0] = -1000L;
      touchNow[1] = -1000L;
      touchNow[0] = -1000L;

      if (messages != null && messages.size() > 0) {
        messages.removeAllElements();
      }
    } else if (pressed) {
      // The first event of a new gesture becomes touchDown, and touchPrev shares that same array
      // until a drag step moves it on.
      if (!dragging && messages != null && messages.size() > 0) {
        dragging = true;
        touchPrev = touchDown = (long[]) messages.elementAt(0);
      }

      if (messages != null && messages.size() > 1) {
        // With only one event touchNow is touchDown itself, so every drag delta is zero until the
        // finger moves.
        touchNow = (long[]) messages.lastElement();
      } else {
        touchNow = touchDown;
      }

      switch (GameCanvas.currentScene) {
      case 3:
        // handled lets a press fire only once per gesture; during the switch animation the main
        // menu ignores input.
        if (!transitioning && !handled) {
          // While idle iconSprite's sequence equals the selected entry, set when the last switch
          // animation finished.
          selectedTab = (byte) iconSprite.getSequence();
          handled = true;

          // The sound button toggles musicOn and starts or pauses the player, creating it first if
          // needed; unitSprite shows sequence 0 for on and 1 for off.
          if (touchInRect(touchDown, soundRect)) {
            boolean enabled;
            if (GameCanvas.musicOn) {
              enabled = false;
            } else {
              enabled = true;
            }
            GameCanvas.musicOn = enabled;
            if (enabled) {
              unitSprite.setSequence(0);
              // playMusic is expected to create game.music, since the lines that follow use it
              // directly.
              if (game.music == null) {
                game.playMusic(false);
              }
              if (!game.music.musicPlayer.isPlaying()) {
                game.music.musicPlayer.start();
              }
              break;
            }
            unitSprite.setSequence(1);
            if (game.music == null) {
              game.playMusic(false);
            }
            if (game.music.musicPlayer.isPlaying()) {
              game.music.musicPlayer.pause();
            }
            break;
          }

          // Going back plays the switch animation of the current entry; sequences offset by 9 are
          // the animated versions. From 8 the entry steps to 7 and is moved to 5.
          if (touchInRect(touchDown, prevRect)) {
            GameCanvas.audio.play(6);
            iconSprite.setSequence(selectedTab + 9);
            goldSprite.setFrame(0);
            goldSprite.setSequence(selectedTab + 9);
            // Entries 1, 6 and 7 are skipped.
            if (--selectedTab < 0) {
              selectedTab = 8;
            }
            if (selectedTab == 7) {
              selectedTab = 5;
            }
            if (selectedTab == 1) {
              selectedTab = 0;
            }
            transitioning = true;
            break;
          }

          if (touchInRect(touchDown, nextRect)) {
            GameCanvas.audio.play(6);
            goldSprite.setFrame(0);
            goldSprite.setSequence(selectedTab + 9);
            // Going forward wraps 8 to 0; from 5 the step to 6 is moved to 8, and from 0 the step
            // to 1 is moved to 2.
            if (++selectedTab >= 9) {
              selectedTab = 0;
            }
            if (selectedTab == 6) {
              selectedTab = 8;
            }
            if (selectedTab == 1) {
              selectedTab = 2;
            }
            iconSprite.setSequence(selectedTab + 9);
            transitioning = true;
            break;
          }

          // Entries open their scenes: 0 and 1 the level picker, 2 the list, 3 equipment, 4 help,
          // 5 the shop; 8 shows message 1, and 6 and 7 do nothing.
          if (touchInRect(touchDown, enterRect)) {
            switch (selectedTab) {
            case 0:
              GameCanvas.fadeToScene(12);
              break;
            case 1:
              GameCanvas.fadeToScene(12);
              break;
            case 2:
              GameCanvas.fadeToScene(11);
              break;
            case 3:
              GameCanvas.fadeToScene(8);
              break;
            case 4:
              GameCanvas.fadeToScene(6);
              break;
            case 5:
              GameCanvas.fadeToScene(15);
              break;
            case 8:
              MainMidlet.showMessage(1);
              break;
            default:
              break;
            }
            break;
          }

          // A 160 by 60 area in the bottom-right corner, in scaled pixels, opens the store page
          // through an Android VIEW intent.
          if (touchDown[0] > GameCanvas.screenWidth - 160.0F * GameCanvas.scaleX && touchDown[0] < GameCanvas.screenWidth
              && touchDown[1] > GameCanvas.screenHeight - 60.0F * GameCanvas.scaleY && touchDown[1] < GameCanvas.screenHeight) {
            // If no app handles the link, startActivity throws ActivityNotFoundException, which is
            // caught so the game keeps running.
            Uri storeUri = Uri.parse("market://details?id=com.example.defense");
            Intent intent = new Intent("android.intent.action.VIEW", storeUri);
            try {
              MainMidlet.activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
              // No app on this device opens the store link.
            }
          }
        }
        break;
      case 6:
        // A 75 by 75 corner at the bottom right, inside the margins, closes the help pages; it has
        // no handled guard, but leaving the scene ends the gesture's effect.
        if (touchDown[0] > GameCanvas.screenWidth - GameCanvas.offsetX - 75.0F * GameCanvas.scaleX
            && touchDown[0] < GameCanvas.screenWidth - GameCanvas.offsetX
            && touchDown[1] > GameCanvas.screenHeight - GameCanvas.offsetY - 75.0F * GameCanvas.scaleY
            && touchDown[1] < GameCanvas.screenHeight - GameCanvas.offsetY) {
          GameCanvas.audio.play(2);
          GameCanvas.fadeToScene(3);
        }
        break;
      case 8:
        // handled keeps a held finger from starting the fade again on later frames.
        if (touchInRect(touchDown, backRect) && !handled) {
          handled = true;
          GameCanvas.audio.play(2);
          GameCanvas.fadeToScene(3);
        }
        break;
      case 10:
        // Any touch leaves scene 10, but only once per gesture.
        if (!handled) {
          GameCanvas.audio.play(2);
          handled = true;
          GameCanvas.fadeToScene(3);
        }
        break;
      case 11:
        if (touchInRect(touchDown, backRect) && !handled) {
          handled = true;
          GameCanvas.audio.play(2);
          GameCanvas.fadeToScene(3);
          break;
        }
        if (touchInRect(touchDown, tabRect)) {
          // Dragging in the text panel scrolls it by the move since the last step, only with more
          // than five lines and at least two events.
          if (messages != null && messages.size() > 1 && textLines.length > 5) {
            textScrollY += (int) (touchNow[1] - touchPrev[1]);
            // textScrollY stays between offsetY + 436 minus the text height and offsetY + 260;
            // with 20 lines of 30 pixels the lowest value is offsetY - 164.
            if (textScrollY >= GameCanvas.offsetY + 260) {
              textScrollY = GameCanvas.offsetY + 260;
            } else if (textScrollY < GameCanvas.offsetY + 436 - TextPainter.lineHeightValue() * textLines.length) {
              textScrollY = GameCanvas.offsetY + 436 - TextPainter.lineHeightValue() * textLines.length;
            }
            touchPrev = touchNow;
          }
          break;
        }
        // Dragging the list scrolls it by the vertical delta; stopping any flick by setting
        // targetOffset to currentOffset means the finger takes over.
        if (touchInRect(touchDown, listRect) && messages != null && messages.size() > 1) {
          targetOffset = currentOffset;
          if (dragMode == -1) {
            mapY += (int) (touchNow[1] - touchPrev[1]);
            // mapY stays between designHeight - 23 rows and offsetY + 180; with designHeight 480
            // and rowHeight 80 the lowest value is 480 - 1840 = -1360.
            if (mapY < GameCanvas.designHeight - rowHeight * 23) {
              mapY = GameCanvas.designHeight - rowHeight * 23;
            }
            if (mapY >= GameCanvas.offsetY + 180) {
              mapY = GameCanvas.offsetY + 140 + 40;
            }
            touchPrev = touchNow;
            // After 20 pixels of vertical travel the drag counts as scrolling, which turns a later
            // release into a possible flick.
            if (Math.abs(touchNow[1] - touchDown[1]) > 20L) {
              dragMode = 1;
            }
          }
          // In scroll mode mapY follows the finger unclamped here; the inertia block at the end of
          // update clamps it in the same frame.
          if (dragMode == 1) {
            mapY += (int) (touchNow[1] - touchPrev[1]);
            touchPrev = touchNow;
          }
        }
        break;
      case 12:
        // Start button, a 110 by 60 area in the top-right corner: copies the chosen map and
        // difficulty to GameCanvas and goes to the deck screen.
        if (!handled && touchDown[0] > GameCanvas.screenWidth - GameCanvas.offsetX - 110.0F * GameCanvas.scaleX
            && touchDown[1] < 60.0F * GameCanvas.scaleY + GameCanvas.offsetY
            && touchDown[0] < GameCanvas.screenWidth - GameCanvas.offsetX && touchDown[1] > GameCanvas.offsetY) {
          handled = true;
          GameCanvas.audio.play(2);
          // Chapter 2, stage 1 selects level 1 + 2 * 3 = 7.
          GameCanvas.level = levelSelect[2] + levelSelect[3] * 3;
          GameCanvas.difficulty = levelSelect[1];
          GameCanvas.fadeToScene(13);
        } else if (!handled && touchInRect(touchDown, buttonRects[0])) {
          handled = true;
          if (levelSelect[1] != 0) {
            GameCanvas.audio.play(2);
            levelSelect[1] = 0;
          }
        } else if (!handled && touchInRect(touchDown, buttonRects[1])) {
          handled = true;
          if (levelSelect[1] != 1) {
            GameCanvas.audio.play(2);
            levelSelect[1] = 1;
          }
        } else if (!handled && touchInRect(touchDown, buttonRects[2])) {
          // A locked difficulty leaves handled false, so another button can still respond to the
          // same press.
          if (GameCanvas.stageStates[levelSelect[2] + levelSelect[3] * 3] >= 2) {
            handled = true;
            if (levelSelect[1] != 2) {
              GameCanvas.audio.play(2);
              levelSelect[1] = 2;
            }
          }
        } else if (!handled && touchInRect(touchDown, buttonRects[3])) {
          if (GameCanvas.stageStates[levelSelect[2] + levelSelect[3] * 3] == 3) {
            handled = true;
            if (levelSelect[1] != 3) {
              GameCanvas.audio.play(2);
              levelSelect[1] = 3;
            }
          }
        } else if (!handled && touchInRect(touchDown, buttonRects[7])) {
          // Stage buttons 7 and 8 pick stage 0 or 1 and reset difficulty; stage 1 needs a non-zero
          // stageRecords entry. Changing the map sets mapChanged so the preview is reloaded below.
          handled = true;
          if (levelSelect[2] != 0) {
            GameCanvas.audio.play(2);
            levelSelect[2] = 0;
            levelSelect[1] = 0;
            mapChanged = true;
          }
        } else if (!handled && touchInRect(touchDown, buttonRects[8]) && GameCanvas.stageRecords[levelSelect[3] * 3 + 1] != 0) {
          handled = true;
          if (levelSelect[2] != 1) {
            GameCanvas.audio.play(2);
            levelSelect[2] = 1;
            levelSelect[1] = 0;
            mapChanged = true;
          }
        } else if (!handled && touchInRect(touchDown, buttonRects[9]) && GameCanvas.stageRecords[levelSelect[3] * 3 + 2] != 0) {
          handled = true;
          Uri storeUri = Uri.parse("market://details?id=com.example.defense");
          Intent intent = new Intent("android.intent.action.VIEW", storeUri);
          try {
            MainMidlet.activity.startActivity(intent);
          } catch (ActivityNotFoundException e) {
            // No app on this device opens the store link.
          }
        } else if (!handled && touchInRect(touchDown, buttonRects[4])) {
          // Chapter buttons step levelSelect[3] and restart at stage 0 and difficulty 0.
          handled = true;
          if (levelSelect[3] > 0) {
            levelSelect[3]--;
            levelSelect[2] = 0;
            levelSelect[1] = 0;
            mapChanged = true;
            GameCanvas.audio.play(2);
          }
        } else if (!handled && touchInRect(touchDown, buttonRects[5])) {
          handled = true;
          // Moving on needs a chapter below 4 and a non-zero record for stage 0 of the next
          // chapter.
          if (levelSelect[3] < 4 && GameCanvas.stageRecords[(levelSelect[3] + 1) * 3] != 0) {
            GameCanvas.audio.play(2);
            levelSelect[3]++;
            levelSelect[2] = 0;
            levelSelect[1] = 0;
            mapChanged = true;
          }
        } else if (!handled && touchInRect(touchDown, backRect)) {
          handled = true;
          GameCanvas.audio.play(2);
          GameCanvas.fadeToScene(3);
        }

        // Swaps the preview bitmap for the new map; map 14 reuses the file of map 13.
        if (mapChanged) {
          mapChanged = false;
          // The new bitmap is loaded only when the old one was recycled here and set to null.
          if (!backgroundImage.getBitmap().isRecycled()) {
            backgroundImage.getBitmap().recycle();
            backgroundImage.dispose();
            backgroundImage = null;
          }
          if (backgroundImage == null) {
            // The break leaves the scene case early, which also skips nothing else since the
            // reload is its last step.
            if (levelSelect[2] + levelSelect[3] * 3 == 14) {
              backgroundImage = Bitmap2.load("battleMap13");
              break;
            }
            backgroundImage = Bitmap2.load("battleMap" + (levelSelect[2] + levelSelect[3] * 3));
          }
        }
        break;
      case 13:
        // Back to the level picker; the deck is first written into the cards so it is kept.
        if (!handled && touchInRect(touchDown, backRect)) {
          handled = true;
          GameCanvas.audio.play(2);
          for (int i = 0; i < slotStates.length; i++) {
            SaveData card = (SaveData) GameCanvas.heroList.elementAt(i);
            if (slotStates[i][1] == 1) {
              card.inDeck = true;
              for (int j = 0; j < slotOccupants.length; j++) {
                if (slotOccupants[j] == card.id) {
                  card.slot = (byte) j;
                }
              }
            }
          }
          GameCanvas.fadeToScene(12);
          break;
        }

        // Start button in the top-right corner: writes the deck into the cards, then goes to scene
        // 16, except on level 0 at difficulty 0, which shows message 7 instead.
        if (!handled && touchDown[0] > GameCanvas.screenWidth - GameCanvas.offsetX - 110.0F * GameCanvas.scaleX
            && touchDown[1] < 60.0F * GameCanvas.scaleY + GameCanvas.offsetY
            && touchDown[0] < GameCanvas.screenWidth - GameCanvas.offsetX && touchDown[1] > GameCanvas.offsetY) {
          handled = true;
          GameCanvas.audio.play(2);
          for (int i = 0; i < slotStates.length; i++) {
            SaveData card = (SaveData) GameCanvas.heroList.elementAt(i);
            if (slotStates[i][1] == 1) {
              card.inDeck = true;
              for (int j = 0; j < slotOccupants.length; j++) {
                if (slotOccupants[j] == card.id) {
                  card.slot = (byte) j;
                }
              }
            }
          }
          // GameCanvas.level was set when the level picker's start button was pressed.
          if (GameCanvas.level == 0 && levelSelect[1] == 0) {
            MainMidlet.showMessage(7);
            break;
          }
          GameCanvas.fadeToScene(16);
          break;
        }

        // Bottom-right area opens the shop, again after writing the deck into the cards.
        if (!handled && touchDown[0] > GameCanvas.screenWidth - GameCanvas.offsetX - 120.0F * GameCanvas.scaleX
            && touchDown[0] < GameCanvas.screenWidth
            && touchDown[1] > GameCanvas.screenHeight - GameCanvas.offsetY - 80.0F * GameCanvas.scaleY
            && touchDown[1] < GameCanvas.screenHeight) {
          handled = true;
          GameCanvas.audio.play(2);
          for (int i = 0; i < slotStates.length; i++) {
            SaveData card = (SaveData) GameCanvas.heroList.elementAt(i);
            if (slotStates[i][1] == 1) {
              card.inDeck = true;
              for (int j = 0; j < slotOccupants.length; j++) {
                if (slotOccupants[j] == card.id) {
                  card.slot = (byte) j;
                }
              }
            }
          }
          GameCanvas.fadeToScene(15);
          break;
        }

        // Touches starting in the card row band scroll the row or pick up a card.
        if (touchDown[0] > (centerX - 330) * GameCanvas.scaleX && touchDown[0] < (centerX + 330) * GameCanvas.scaleX
            && touchDown[1] > (centerY + 35) * GameCanvas.scaleY && touchDown[1] < (centerY + 140) * GameCanvas.scaleY) {
          targetOffset = currentOffset;
          if (messages != null && messages.size() > 1 && dragMode == -1) {
            cardRowX += (int) (touchNow[0] - touchPrev[0]);
            // cardRowX stays between designWidth - 40 - hero count * cardWidth and 138, so the
            // last card can reach the right margin and the first stays at its rest position.
            if (cardRowX < GameCanvas.designWidth - 40 - GameCanvas.heroList.size() * cardWidth) {
              cardRowX = GameCanvas.designWidth - 40 - GameCanvas.heroList.size() * cardWidth;
            }
            if (cardRowX >= 138) {
              cardRowX = 138;
            }
            touchPrev = touchNow;
            // A vertical move picks up the card, a horizontal one scrolls the row.
            if (Math.abs(touchNow[1] - touchDown[1]) > 20L) {
              // More than 20 pixels of vertical travel picks up the available card under the start
              // point; on screens wider than 800 offsetX is added before scaling to match where
              // draw puts the row.
              pressedIndex = (byte) slotAt((int) ((GameCanvas.screenWidth > 800 ? cardRowX - 60 + GameCanvas.offsetX : cardRowX - 60) * GameCanvas.scaleX),
                  (int) (cardWidth * GameCanvas.scaleX), touchDown[0]);
              if (pressedIndex >= 0) {
                dragMode = 2;
                pendingSelect = true;
              }
              break;
            }
            // More than 30 pixels of horizontal travel turns the drag into scrolling.
            if (Math.abs(touchNow[0] - touchDown[0]) > 30L) {
              dragMode = 1;
            }
          }
          break;
        }

        // Touches starting in the deck band may pick up a deck card for removal.
        if (touchDown[1] > 75L && touchDown[1] < centerY && touchDown[1] > 120.0F * GameCanvas.scaleY
            && touchDown[1] < centerY * GameCanvas.scaleY) {
          for (int i = 0; i < 5; i++) {
            if (touchDown[0] > (centerX - 351 + i * 149) * GameCanvas.scaleX
                && touchDown[0] < (centerX - 351 + 149 + i * 149) * GameCanvas.scaleX) {
              // The five deck slots are 149 design units wide from centerX - 351; a filled slot is
              // picked up once the finger has moved 20 pixels.
              if (slotOccupants[i] >= 0 && (Math.abs(touchNow[0] - touchDown[0]) > 20L || Math.abs(touchNow[1] - touchDown[1]) > 20L)) {
                pendingSelect = true;
                pressedIndex = slotOccupants[i];
              }
              break;
            }
          }
        }
        // In scroll mode the row follows the finger; clamping happens in the inertia block.
        if (dragMode == 1) {
          cardRowX += (int) (touchNow[0] - touchPrev[0]);
          touchPrev = touchNow;
          break;
        }
        if (dragMode != 2) {}
        break;
      case 14:
        // Back saves progress first, so equipment changes persist, then returns to the deck
        // screen.
        if (!handled && touchInRect(touchDown, backRect)) {
          handled = true;
          GameCanvas.audio.play(2);
          GameCanvas.saveProgress();
          GameCanvas.fadeToScene(13);
          break;
        }

        // Previous card: needs a current id above 0, then walks down from selectedIndex - 1 to the
        // nearest unlocked card.
        if (!handled && touchInRect(touchDown, buttonRects[0])) {
          handled = true;
          if (currentCard.id > 0) {
            GameCanvas.audio.play(2);
            // The loop reads heroList index i - 1, so it relies on heroList index equalling card
            // id, as selectedIndex is used for both.
            for (int i = selectedIndex; i > 0; i--) {
              SaveData card = (SaveData) GameCanvas.heroList.elementAt(i - 1);
              if (card.unlocked) {
                selectedIndex = card.id;
                hasNextCard = true;
                currentCard = card;
                break;
              }
            }
            linkCardItems(currentCard);
          }
          break;
        }

        // Next card: walks up to the nearest unlocked card, then counts unlocked cards after it to
        // decide whether the next arrow shows.
        if (!handled && touchInRect(touchDown, buttonRects[1])) {
          handled = true;
          if (currentCard.id < 11) {
            // From selectedIndex 3 with hero 4 locked and 5 unlocked, the current card becomes 5.
            for (int i = selectedIndex; i < 11; i++) {
              SaveData card = (SaveData) GameCanvas.heroList.elementAt(i + 1);
              if (card.unlocked) {
                GameCanvas.audio.play(2);
                selectedIndex = card.id;
                currentCard = card;
                break;
              }
            }
            int following = 0;
            // Counts unlocked heroes after the new selection up to index 11; any count above 0
            // sets hasNextCard.
            for (int i = selectedIndex; i < 11; i++) {
              following = ((SaveData) GameCanvas.heroList.elementAt(i + 1)).unlocked ? following + 1 : following;
            }
            if (following > 0) {
              hasNextCard = true;
            } else {
              hasNextCard = false;
            }
            linkCardItems(currentCard);
          }
          break;
        }

        // Buttons 2 to 5 switch the inventory tab shown under the card.
        if (!handled && touchInRect(touchDown, buttonRects[2])) {
          handled = true;
          GameCanvas.audio.play(2);
          if (selectedTab != 0) {
            selectedTab = 0;
          }
          break;
        }

        if (!handled && touchInRect(touchDown, buttonRects[3])) {
          handled = true;
          GameCanvas.audio.play(2);
          if (selectedTab != 1) {
            selectedTab = 1;
          }
          break;
        }

        if (!handled && touchInRect(touchDown, buttonRects[4])) {
          handled = true;
          GameCanvas.audio.play(2);
          if (selectedTab != 2) {
            selectedTab = 2;
          }
          break;
        }

        if (!handled && touchInRect(touchDown, buttonRects[5])) {
          handled = true;
          GameCanvas.audio.play(2);
          if (selectedTab != 3) {
            selectedTab = 3;
          }
          break;
        }

        // Buttons 6 to 9 are the card's four equipment slots: tapping one selects its tab and, if
        // it holds an item, starts dragging that item so it can be dropped into the inventory.
        if (!handled && touchInRect(touchDown, buttonRects[6])) {
          handled = true;
          cardSlot = 0;
          if (selectedTab != 0) {
            selectedTab = 0;
          }
          // draggedItemId lets draw show the item under the finger while the drag lasts.
          if (currentCard.items[0] != null) {
            pendingSelect = true;
            draggedItemId = currentCard.items[0].iconId;
          }
          break;
        }

        if (!handled && touchInRect(touchDown, buttonRects[7])) {
          handled = true;
          cardSlot = 1;
          if (selectedTab != 1) {
            selectedTab = 1;
          }
          if (currentCard.items[1] != null) {
            pendingSelect = true;
            draggedItemId = currentCard.items[1].iconId;
          }
          break;
        }

        if (!handled && touchInRect(touchDown, buttonRects[8])) {
          handled = true;
          cardSlot = 2;
          if (selectedTab != 2) {
            selectedTab = 2;
          }
          if (currentCard.items[2] != null) {
            pendingSelect = true;
            draggedItemId = currentCard.items[2].iconId;
          }
          break;
        }

        if (!handled && touchInRect(touchDown, buttonRects[9])) {
          handled = true;
          cardSlot = 3;
          if (selectedTab != 3) {
            selectedTab = 3;
          }
          if (currentCard.items[3] != null) {
            pendingSelect = true;
            draggedItemId = currentCard.items[3].iconId;
          }
          break;
        }

        // Drag in the inventory row: scroll it, or after vertical travel pick an item to drag onto
        // the card.
        if (touchInRect(touchDown, buttonRects[10]) && messages != null && messages.size() > 1) {
          targetOffset = currentOffset;
          if (dragMode == -1) {
            listX += (int) (touchNow[0] - touchPrev[0]);
            int size;
            if (selectedTab == 0) {
              size = GameCanvas.equippedA.size();
            } else if (selectedTab == 1) {
              size = GameCanvas.equippedB.size();
            } else if (selectedTab == 2) {
              size = GameCanvas.equippedC.size();
            } else if (selectedTab == 3) {
              size = GameCanvas.equippedD.size();
            } else {
              size = 0;
            }
            // listX stays between designWidth - 20 - 2 * offsetX - count * itemSpacing and 125, so
            // an empty list rests at 125.
            if (listX < GameCanvas.designWidth - 20 - GameCanvas.offsetX * 2 - itemSpacing * size) {
              listX = GameCanvas.designWidth - 20 - GameCanvas.offsetX * 2 - size * itemSpacing;
            }
            if (listX >= 125) {
              listX = 125;
            }
            touchPrev = touchNow;
            // Horizontal travel beyond 30 pixels wins over vertical travel beyond 20 because it is
            // tested first.
            if (Math.abs(touchNow[0] - touchDown[0]) > 30L) {
              dragMode = 1;
            } else if (Math.abs(touchNow[1] - touchDown[1]) > 20L) {
              // The item under the start point is found with the same row origin draw uses; on
              // screens wider than 800 offsetX is added.
              pressedIndex = (byte) itemIndexAt(GameCanvas.screenWidth > 800 ? listX - 45 + GameCanvas.offsetX : listX - 45, itemSpacing, touchDown[0]);
              if (pressedIndex >= 0) {
                if (selectedTab == 0 && pressedIndex < GameCanvas.equippedA.size()) {
                  draggedItemId = ((StageData) GameCanvas.equippedA.elementAt(pressedIndex)).iconId;
                } else if (selectedTab == 1 && pressedIndex < GameCanvas.equippedB.size()) {
                  draggedItemId = ((StageData) GameCanvas.equippedB.elementAt(pressedIndex)).iconId;
                } else if (selectedTab == 2 && pressedIndex < GameCanvas.equippedC.size()) {
                  draggedItemId = ((StageData) GameCanvas.equippedC.elementAt(pressedIndex)).iconId;
                } else if (selectedTab == 3 && pressedIndex < GameCanvas.equippedD.size()) {
                  draggedItemId = ((StageData) GameCanvas.equippedD.elementAt(pressedIndex)).iconId;
                }
                dragMode = 2;
                pendingSelect = true;
              }
            }
          }
          if (dragMode == 1) {
            listX += (int) (touchNow[0] - touchPrev[0]);
            touchPrev = touchNow;
          }
        }
        break;
      case 15:
        // Back returns to the deck screen when the shop was entered from it, otherwise to the main
        // menu.
        if (touchInRect(touchDown, backRect) && !handled) {
          handled = true;
          GameCanvas.audio.play(2);
          // previousScene is read from GameCanvas; update never sets it.
          if (GameCanvas.previousScene == 13) {
            GameCanvas.fadeToScene(13);
            break;
          }
          GameCanvas.fadeToScene(3);
          break;
        }

        // Buttons 0 to 5 open shop groups: selection and lastCost go back to item 0, the row to
        // its start, and selectItem loads item 0's details.
        if (touchInRect(touchDown, buttonRects[0]) && !handled && costGroup != 0) {
          handled = true;
          GameCanvas.audio.play(2);
          costGroup = 0;
          selectedCost = 0;
          lastCost = 0;
          listX = 125;
          selectItem(costGroup, selectedCost);
          break;
        }

        if (touchInRect(touchDown, buttonRects[1]) && !handled && costGroup != 1) {
          handled = true;
          GameCanvas.audio.play(2);
          costGroup = 1;
          selectedCost = 0;
          lastCost = 0;
          listX = 125;
          selectItem(costGroup, selectedCost);
          break;
        }

        if (touchInRect(touchDown, buttonRects[2]) && !handled && costGroup != 2) {
          handled = true;
          GameCanvas.audio.play(2);
          costGroup = 2;
          selectedCost = 0;
          lastCost = 0;
          listX = 125;
          selectItem(costGroup, selectedCost);
          break;
        }

        if (touchInRect(touchDown, buttonRects[3]) && !handled && costGroup != 3) {
          handled = true;
          GameCanvas.audio.play(2);
          costGroup = 3;
          // Groups 3 to 5 clear textLines first; selectItem fills it again only when a matching
          // item is found.
          textLines = null;
          selectedCost = 0;
          lastCost = 0;
          listX = 125;
          selectItem(costGroup, selectedCost);
          break;
        }

        if (touchInRect(touchDown, buttonRects[4]) && !handled && costGroup != 4) {
          handled = true;
          GameCanvas.audio.play(2);
          costGroup = 4;
          textLines = null;
          selectedCost = 0;
          lastCost = 0;
          listX = 125;
          selectItem(costGroup, selectedCost);
          break;
        }

        if (touchInRect(touchDown, buttonRects[5]) && !handled && costGroup != 5) {
          handled = true;
          GameCanvas.audio.play(2);
          textLines = null;
          costGroup = 5;
          selectedCost = 0;
          lastCost = 0;
          listX = 125;
          selectItem(costGroup, selectedCost);
          break;
        }

        // Touches in the item row only scroll here; selecting and buying happen on release, once
        // the gesture is known to be a tap.
        if (touchInRect(touchDown, buttonRects[6])) {
          if (messages != null && messages.size() > 1) {
            targetOffset = currentOffset;
            if (dragMode == -1) {
              listX += (int) (touchNow[0] - touchPrev[0]);
              // The row's end bound uses the active group's item count from costCounts.
              if (listX < GameCanvas.designWidth - 20 - GameCanvas.offsetX * 2 - costCounts[costGroup] * itemSpacing) {
                listX = GameCanvas.designWidth - 20 - GameCanvas.offsetX * 2 - costCounts[costGroup] * itemSpacing;
              }
              if (listX >= 125) {
                listX = 125;
              }
              touchPrev = touchNow;
              if (Math.abs(touchNow[0] - touchDown[0]) > 20L) {
                dragMode = 1;
              }
            }
            if (dragMode == 1) {
              listX += (int) (touchNow[0] - touchPrev[0]);
              touchPrev = touchNow;
            }
          }
          break;
        }

        // A small area at the top between x 160 and 260 shows message 12.
        if (!handled && touchDown[0] > 160.0F * GameCanvas.scaleX && touchDown[0] < 260.0F * GameCanvas.scaleX
            && touchDown[1] > 0L && touchDown[1] < 70.0F * GameCanvas.scaleY) {
          handled = true;
          MainMidlet.showMessage(12);
          break;
        }

        if (!handled && touchDown[0] > GameCanvas.screenWidth - 160.0F * GameCanvas.scaleX && touchDown[0] < GameCanvas.screenWidth
            && touchDown[1] > GameCanvas.screenHeight - 60.0F * GameCanvas.scaleY && touchDown[1] < GameCanvas.screenHeight) {
          handled = true;
          Uri storeUri = Uri.parse("market://details?id=com.example.defense");
          Intent intent = new Intent("android.intent.action.VIEW", storeUri);
          try {
            MainMidlet.activity.startActivity(intent);
          } catch (ActivityNotFoundException e) {
            // No app on this device opens the store link.
          }
        }
        break;
      default:
        break;
      }
    }

    // Inertial scrolling after a flick.
    switch (GameCanvas.currentScene) {
    case 11:
      // Inertial scroll: the step shrinks as the rest of the distance shrinks, 30 while more than
      // 50 remains, then 15, 5 and 1.
      if (currentOffset < targetOffset) {
        // For a target of 320: nine steps of 30 reach 270, two of 15 reach 300, two of 5 reach
        // 310, then single steps stop at 319, where one unit remains and no branch applies.
        if (targetOffset - currentOffset > 50) {
          currentOffset += 30;
          if (!scrollLeft) {
            mapY += 30;
          } else {
            mapY -= 30;
          }
        } else if (targetOffset - currentOffset > 30) {
          currentOffset += 15;
          if (!scrollLeft) {
            mapY += 15;
          } else {
            mapY -= 15;
          }
        } else if (targetOffset - currentOffset > 10) {
          currentOffset += 5;
          if (!scrollLeft) {
            mapY += 5;
          } else {
            mapY -= 5;
          }
        } else if (targetOffset - currentOffset > 1) {
          currentOffset++;
          if (!scrollLeft) {
            mapY++;
          } else {
            mapY--;
          }
        }
      } else {
        currentOffset = targetOffset;
      }
      // Clamped every frame after the inertia step, using the same bounds as dragging.
      if (mapY < GameCanvas.designHeight - rowHeight * 23) {
        mapY = GameCanvas.designHeight - rowHeight * 23;
      }
      if (mapY >= GameCanvas.offsetY + 140 + 40) {
        mapY = GameCanvas.offsetY + 140 + 40;
      }
      break;
    case 13:
      if (currentOffset < targetOffset) {
        if (targetOffset - currentOffset > 50) {
          currentOffset += 30;
          if (!scrollLeft) {
            cardRowX += 30;
          } else {
            cardRowX -= 30;
          }
        } else if (targetOffset - currentOffset > 30) {
          currentOffset += 15;
          if (!scrollLeft) {
            cardRowX += 15;
          } else {
            cardRowX -= 15;
          }
        } else if (targetOffset - currentOffset > 10) {
          currentOffset += 5;
          if (!scrollLeft) {
            cardRowX += 5;
          } else {
            cardRowX -= 5;
          }
        } else if (targetOffset - currentOffset > 1) {
          currentOffset++;
          if (!scrollLeft) {
            cardRowX++;
          } else {
            cardRowX--;
          }
        }
      } else {
        currentOffset = targetOffset;
      }
      // The lower bound here also subtracts offsetX, unlike the bound used while dragging the row.
      if (cardRowX < GameCanvas.designWidth - 40 - GameCanvas.offsetX - GameCanvas.heroList.size() * cardWidth) {
        cardRowX = GameCanvas.designWidth - 40 - GameCanvas.offsetX - GameCanvas.heroList.size() * cardWidth;
      }
      if (cardRowX >= 138) {
        cardRowX = 138;
      }
      break;
    case 14:
      if (currentOffset < targetOffset) {
        if (targetOffset - currentOffset > 50) {
          currentOffset += 30;
          if (!scrollLeft) {
            listX += 30;
          } else {
            listX -= 30;
          }
        } else if (targetOffset - currentOffset > 30) {
          currentOffset += 15;
          if (!scrollLeft) {
            listX += 15;
          } else {
            listX -= 15;
          }
        } else if (targetOffset - currentOffset > 10) {
          currentOffset += 5;
          if (!scrollLeft) {
            listX += 5;
          } else {
            listX -= 5;
          }
        } else if (targetOffset - currentOffset > 1) {
          currentOffset++;
          if (!scrollLeft) {
            listX++;
          } else {
            listX--;
          }
        }
      } else {
        currentOffset = targetOffset;
      }
      // The inventory row's end bound depends on the size of the active tab's list.
      if (selectedTab == 0) {
        count = GameCanvas.equippedA.size();
      } else if (selectedTab == 1) {
        count = GameCanvas.equippedB.size();
      } else if (selectedTab == 2) {
        count = GameCanvas.equippedC.size();
      } else if (selectedTab == 3) {
        count = GameCanvas.equippedD.size();
      }
      if (listX < GameCanvas.designWidth - 20 - GameCanvas.offsetX * 2 - itemSpacing * count) {
        listX = GameCanvas.designWidth - 20 - GameCanvas.offsetX * 2 - count * itemSpacing;
      }
      if (listX >= 125) {
        listX = 125;
      }
      break;
    case 15:
      if (currentOffset < targetOffset) {
        if (targetOffset - currentOffset > 50) {
          currentOffset += 30;
          if (!scrollLeft) {
            listX += 30;
          } else {
            listX -= 30;
          }
        } else if (targetOffset - currentOffset > 30) {
          currentOffset += 15;
          if (!scrollLeft) {
            listX += 15;
          } else {
            listX -= 15;
          }
        } else if (targetOffset - currentOffset > 10) {
          currentOffset += 5;
          if (!scrollLeft) {
            listX += 5;
          } else {
            listX -= 5;
          }
        } else if (targetOffset - currentOffset > 1) {
          currentOffset++;
          if (!scrollLeft) {
            listX++;
          } else {
            listX--;
          }
        }
      } else {
        currentOffset = targetOffset;
      }
      // Same rule for the shop row, bounded by the active group's item count.
      if (listX < GameCanvas.designWidth - 20 - GameCanvas.offsetX * 2 - costCounts[costGroup] * itemSpacing) {
        listX = GameCanvas.designWidth - 20 - GameCanvas.offsetX * 2 - costCounts[costGroup] * itemSpacing;
      }
      if (listX >= 125) {
        listX = 125;
      }
      break;
    default:
      break;
    }

    // Once the switch animation shows its last frame and frame 1, iconSprite changes to the new
    // entry and fadeDone starts the fade in draw.
    if (transitioning && goldSprite.isLastFrame() && goldSprite.currentFrame() == 1) {
      iconSprite.setSequence(selectedTab);
      fadeDone = true;
    }
  }

  /**
   * Loads one slice of the active screen's resources per phase, so loading can be spread over
   * several frames; phases not listed leave the screen unchanged.
   */
  @Override
  public final void onLoadStep(int phase)
  {
    // Phases run in rising order 10, 30, 50, 70, 90; some later steps use objects made earlier,
    // such as the level picker's buttonRects.
    switch (phase) {
    case 10:
      switch (screenMode) {
      case 1:
        backgrounds[0] = Bitmap2.load("screenshoot0");
        backgrounds[1] = Bitmap2.load("screenshoot1");
        backgrounds[2] = Bitmap2.load("screenshoot2");
        backgrounds[3] = Bitmap2.load("screenshoot3");
        break;
      case 2:
        panelSprite = new Sprite(game.resourceFile, (short) 3);
        break;
      case 4:
        backgroundImage = Bitmap2.load("help");
        break;
      case 5:
        panelSprite = new Sprite(game.resourceFile, (short) 8);
        // Fills tabRect and listRect from the panel sprite; textLoaded makes the first draw load
        // the text of entry pageIndex.
        panelSprite.collide(tabRect, 1);
        panelSprite.collide(listRect, 0);
        textLoaded = true;
        textScrollY = GameCanvas.screenHeight / 2 + 22;
        break;
      case 6:
        mapChanged = true;
        if (backgroundImage == null) {
          // Map 14 has no file of its own and uses that of map 13.
          if (levelSelect[2] + levelSelect[3] * 3 == 14) {
            backgroundImage = Bitmap2.load("battleMap13");
          } else {
            backgroundImage = Bitmap2.load("battleMap" + (levelSelect[2] + levelSelect[3] * 3));
          }
        }
        break;
      case 7:
        // Clip rect for the card row: a 120-high band at y 280 with 40-unit margins inside offsetX
        // on both sides.
        panelRect[0] = (short) (GameCanvas.offsetX + 40);
        panelRect[1] = 280;
        panelRect[2] = (short) (GameCanvas.designWidth - GameCanvas.offsetX * 2 - 80);
        panelRect[3] = 120;
        panelSprite = new Sprite(game.resourceFile, (short) 0);
        break;
      case 8:
        backgrounds[0] = Bitmap2.load("background1-0");
        backgrounds[1] = Bitmap2.load("background1-1");
        backgrounds[2] = Bitmap2.load("background1-2");
        backgrounds[3] = Bitmap2.load("background1-3");
        break;
      case 9:
        panelSprite = new Sprite(game.resourceFile, (short) 38);
        panelSprite.advance(false);
        // Level picker shop buttons: eight rects filled from panel sprite areas 4 to 11.
        buttonRects = new int[8][4];
        panelSprite.collide(buttonRects[0], 4);
        panelSprite.collide(buttonRects[1], 5);
        panelSprite.collide(buttonRects[2], 6);
        panelSprite.collide(buttonRects[3], 7);
        panelSprite.collide(buttonRects[4], 8);
        panelSprite.collide(buttonRects[5], 9);
        panelSprite.collide(buttonRects[6], 10);
        panelSprite.collide(buttonRects[7], 11);
        break;
      default:
        break;
      }
      break;
    case 30:
      switch (screenMode) {
      case 1:
        iconSprite = new Sprite(game.resourceFile, (short) 7);
        // The constructor's slot becomes the initial menu entry.
        iconSprite.setSequence(cardSlot);
        iconSprite.collide(enterRect, 1);
        iconSprite.collide(prevRect, 0);
        iconSprite.collide(nextRect, 2);
        break;
      case 2:
        publisherText = "Publisher\uff1aExampleSoft";
        textLines = TextPainter.wrapText(publisherText, 600);
        break;
      case 4:
        backgrounds[0] = Bitmap2.load("background1-0");
        backgrounds[1] = Bitmap2.load("background1-1");
        backgrounds[2] = Bitmap2.load("background1-2");
        backgrounds[3] = Bitmap2.load("background1-3");
        break;
      case 5:
        iconSprite = new Sprite(game.resourceFile, (short) 40);
        break;
      case 6:
        if (arrowImage == null) {
          arrowImage = Bitmap2.load("Arrow");
        }
        break;
      case 7:
        // Rebuilds the deck from the saved cards: every slot starts empty and each in-deck card is
        // placed in its stored slot.
        for (int i = 0; i < slotOccupants.length; i++) {
          slotOccupants[i] = -1;
        }
        for (int i = 0; i < slotStates.length; i++) {
          SaveData card = (SaveData) GameCanvas.heroList.elementAt(i);
          slotStates[i][0] = card.id;
          // State 1 is in the deck, 0 unlocked and free, 2 locked.
          if (card.inDeck) {
            slotStates[i][1] = 1;
            slotOccupants[card.slot] = card.id;
          } else if (card.unlocked) {
            slotStates[i][1] = 0;
          } else {
            slotStates[i][1] = 2;
          }
        }
        // Without loaded save data, card 0 is placed in the first slot.
        if (!GameCanvas.saveLoaded) {
          slotOccupants[0] = 0;
          slotStates[0][1] = 1;
        }
        break;
      case 8:
        panelSprite = new Sprite(game.resourceFile, (short) 39);
        panelSprite.advance(false);
        buttonRects = new int[11][4];
        panelSprite.collide(buttonRects[0], 1);
        panelSprite.collide(buttonRects[1], 2);
        panelSprite.collide(buttonRects[2], 5);
        panelSprite.collide(buttonRects[3], 6);
        panelSprite.collide(buttonRects[4], 7);
        panelSprite.collide(buttonRects[5], 8);
        panelSprite.collide(buttonRects[6], 9);
        panelSprite.collide(buttonRects[7], 10);
        panelSprite.collide(buttonRects[8], 11);
        panelSprite.collide(buttonRects[9], 12);
        panelSprite.collide(buttonRects[10], 13);
        break;
      case 9:
        iconSprite = new Sprite(game.resourceFile, (short) 4);
        goldSprite = new Sprite(game.resourceFile, (short) 36);
        // towerLocked index i - 3 matches the hero card offset used by selectItem and the cost
        // arrays.
        for (int i = 3; i < GameCanvas.heroList.size(); i++) {
          SaveData card = (SaveData) GameCanvas.heroList.elementAt(i);
          towerLocked[i - 3] = card.unlocked;
        }
        // Assumes allItems has no more than 41 entries, the size of itemLocked.
        for (int i = 0; i < GameCanvas.allItems.size(); i++) {
          StageData item = (StageData) GameCanvas.allItems.elementAt(i);
          itemLocked[i] = item.owned;
        }
        break;
      default:
        break;
      }
      break;
    case 50:
      switch (screenMode) {
      case 1:
        goldSprite = new Sprite(game.resourceFile, (short) 7);
        break;
      case 4:
        panelSprite = new Sprite(game.resourceFile, (short) 42);
        iconSprite = new Sprite(game.resourceFile, (short) 43);
        break;
      case 5:
        goldSprite = new Sprite(game.resourceFile, (short) 9);
        break;
      case 6:
        if (mapChanged) {
          mapChanged = false;
        }
        // The three stages of chapter 0 get non-zero records, which keeps them selectable.
        GameCanvas.stageRecords[0] = 1;
        GameCanvas.stageRecords[1] = 1;
        GameCanvas.stageRecords[2] = 1;
        break;
      case 7:
        iconSprite = new Sprite(game.resourceFile, (short) 13);
        goldSprite = new Sprite(game.resourceFile, (short) 2);
        break;
      case 8:
        iconSprite = new Sprite(game.resourceFile, (short) 15);
        goldSprite = new Sprite(game.resourceFile, (short) 4);
        unitSprite = new Sprite(game.resourceFile, (short) 36);
        break;
      case 9:
        backgrounds[0] = Bitmap2.load("background1-0");
        backgrounds[1] = Bitmap2.load("background1-1");
        backgrounds[2] = Bitmap2.load("background1-2");
        backgrounds[3] = Bitmap2.load("background1-3");
        break;
      default:
        break;
      }
      break;
    case 70:
      switch (screenMode) {
      case 1:
        unitSprite = new Sprite(game.resourceFile, (short) 10);
        unitSprite.collide(soundRect, 0);
        // The sound icon starts in the state musicOn holds, with sequence 0 for on and 1 for off.
        if (GameCanvas.musicOn) {
          unitSprite.setSequence(0);
          break;
        }
        unitSprite.setSequence(1);
        break;
      case 4:
        // Help text entries come from menu table 3 and are wrapped to a width of 450.
        pageLines = new String[17][];
        for (int i = 0; i < pageLines.length; i++) {
          Item item = game.menuTable.getItem(3, i);
          pageLines[i] = TextPainter.wrapText(item.getString(0), 450);
        }
        break;
      case 5:
        backgrounds[0] = Bitmap2.load("background1-0");
        backgrounds[1] = Bitmap2.load("background1-1");
        backgrounds[2] = Bitmap2.load("background1-2");
        backgrounds[3] = Bitmap2.load("background1-3");
        break;
      case 6:
        // Ten rects: entries 0 to 5 come from the panel sprite here, entries 7 to 9 from the stage
        // icons in phase 90, and entry 6 is not filled.
        buttonRects = new int[10][4];
        panelSprite = new Sprite(game.resourceFile, (short) 11);
        panelSprite.advance(false);
        panelSprite.collide(buttonRects[0], 1);
        panelSprite.collide(buttonRects[1], 2);
        panelSprite.collide(buttonRects[2], 3);
        panelSprite.collide(buttonRects[3], 4);
        panelSprite.collide(buttonRects[4], 5);
        panelSprite.collide(buttonRects[5], 6);
        break;
      case 7:
        unitSprite = new Sprite(game.resourceFile, (short) 14);
        towerSprite = new Sprite(game.resourceFile, (short) 2);
        break;
      case 8:
        backgroundImage = Bitmap2.load("number_3");
        towerSprite = new Sprite(game.resourceFile, (short) 6);
        menuSprite = new Sprite(game.resourceFile, (short) 5);
        break;
      case 9:
        unitSprite = new Sprite(game.resourceFile, (short) 6);
        towerSprite = new Sprite(game.resourceFile, (short) 5);
        costSprite = new Sprite(game.resourceFile, (short) 41);
        break;
      default:
        break;
      }
      break;
    case 90:
      switch (screenMode) {
      case 1:
        backgroundImage = Bitmap2.load("flower");
        // Each particle starts in the same band respawned particles use, with random speed, size
        // and mirroring; none sways at first.
        particles = new Cell[particleCount];
        for (int i = 0; i < particles.length; i++) {
          particles[i] = new Cell();
          // With designWidth 800 and 10 particles the x is 200 plus a multiple of 40.
          particles[i].x = GameCanvas.designWidth / 4 + GameCanvas.designWidth / 2 / particleCount * MathUtil.randomBelow(particleCount);
          particles[i].y = -GameCanvas.designHeight / particleCount * MathUtil.randomBelow(particleCount);
          particles[i].dy = MathUtil.randomBetween(2, 5);
          particles[i].dx = MathUtil.randomBetween(-2, 3);
          if (MathUtil.randomBetween(0, 2) == 0) {
            particles[i].mirrored = true;
          }
          particles[i].scaleIndex = (byte) MathUtil.randomBetween(0, 3);
        }
        towerSprite = new Sprite(game.resourceFile, (short) 45);
        break;
      case 6:
        iconSprite = new Sprite(game.resourceFile, (short) 46);
        iconSprite.advance(false);
        // Needs buttonRects from phase 70 of the same screen.
        iconSprite.collide(buttonRects[7], 0);
        iconSprite.collide(buttonRects[8], 1);
        iconSprite.collide(buttonRects[9], 2);
        break;
      case 7:
        menuSprite = new Sprite(game.resourceFile, (short) 0);
        menuSprite.setSequence(3);
        break;
      case 8: {
        // Shows the card chosen on the deck screen and decides from the cards after it whether the
        // next arrow is drawn.
        currentCard = findCardById(selectedIndex);
        int following = 0;
        // Counts unlocked heroes at indices selectedIndex + 1 to 11.
        for (int i = selectedIndex; i < 11; i++) {
          following = ((SaveData) GameCanvas.heroList.elementAt(i + 1)).unlocked ? following + 1 : following;
        }
        if (following > 0) {
          hasNextCard = true;
        } else {
          hasNextCard = false;
        }
        linkCardItems(currentCard);
        break;
      }
      case 9:
        menuSprite = new Sprite(game.resourceFile, (short) 37);
        hudSprite = new Sprite(game.resourceFile, (short) 47);
        backgroundImage = Bitmap2.load("number_3");
        arrowImage = Bitmap2.load("number_1");
        // Hero card prices come from column 16 of menu table 1, rows 3 to 11.
        for (int i = 3; i < 12; i++) {
          Item item = game.menuTable.getItem(1, i);
          towerCosts[i - 3] = item.getInt(16);
        }
        // Item prices come from column 16 of menu table 2, one row per itemCosts slot.
        for (int i = 0; i < itemCosts.length; i++) {
          Item item = game.menuTable.getItem(2, i);
          itemCosts[i] = item.getInt(16);
        }
        // Loads the details of the first item of the first group so the shop opens with a
        // selection.
        selectItem(costGroup, selectedCost);
        break;
      default:
        break;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Draws the screen chosen by screenMode using the state update leaves; some branches also
   * advance animations or load text, so draw is called once per frame.
   */
  public final void draw(Graphics g)
  {
    switch (screenMode) {
    case 1:
      // Four background tiles form a 2 by 2 grid, each placed by its own width and height.
      Graphics.drawImage(g, backgrounds[0], 0, 0, 0);
      Graphics.drawImage(g, backgrounds[1], backgrounds[1].getWidth(), 0, 0);
      Graphics.drawImage(g, backgrounds[2], 0, backgrounds[2].getHeight(), 0);
      Graphics.drawImage(g, backgrounds[3], backgrounds[3].getWidth(), backgrounds[3].getHeight(), 0);

      // unitSprite is the sound icon, in the sequence set when the music was toggled.
      unitSprite.paintClipped(g, centerX, centerY, false, null);

      updateParticles(g);

      // During a menu switch goldSprite plays the switch animation; after it has finished,
      // fadeAlpha falls by 25 per frame, so ten faded frames follow before the 11th ends the
      // switch at -20.
      if (transitioning) {
        if (fadeDone) {
          goldSprite.advance(false);
          // The break once alpha drops below 0 leaves draw for this frame, skipping the tower
          // sprite once.
          fadeAlpha -= 25;
          if (fadeAlpha < 0) {
            fadeDone = false;
            transitioning = false;
            fadeAlpha = 255;
            break;
          }
          // The alpha goes into the top byte of the colour that the following paint uses.
          Graphics.setColor(fadeAlpha << 24);
        } else {
          goldSprite.advance(true);
        }
        goldSprite.paintClipped(g, centerX, centerY, false, null);
        Graphics.setColor(-16777216);
      } else {
        iconSprite.paintClipped(g, centerX, centerY, false, null);
        iconSprite.advance(true);
      }

      if (towerSprite != null) {
        towerSprite.paint(g, centerX, centerY);
        towerSprite.advance(true);
      }
      break;
    case 2:
      panelSprite.paintClipped(g, centerX, centerY, false, null);
      // Credit lines are centred on the screen and 35 units apart from y 150.
      for (int i = 0; i < textLines.length; i++) {
        TextPainter.drawText(g, textLines[i], GameCanvas.screenWidth / 2 - TextPainter.stringWidth(textLines[i]) / 2, i * 35 + 150, -1);
      }
      break;
    case 4: {
      int px = centerX;
      int py = centerY;
      // Help pages are clipped to the design area so neighbouring pages sliding in do not spill
      // out.
      short[] clipRect = {0, 0, (short) GameCanvas.designWidth, (short) GameCanvas.designHeight};

      Graphics.drawImage(g, backgrounds[0], 0, 0, 0);
      Graphics.drawImage(g, backgrounds[1], backgrounds[1].getWidth(), 0, 0);
      Graphics.drawImage(g, backgrounds[2], 0, backgrounds[2].getHeight(), 0);
      Graphics.drawImage(g, backgrounds[3], backgrounds[3].getWidth(), backgrounds[3].getHeight(), 0);

      // Page k sits at k * pageWidth plus slideOffset, so a slideOffset of -800 puts page 1 on
      // screen when the width is 800.
      int pageWidth = GameCanvas.designWidth;

      // Only the pages next to the current one are drawn.
      if (pageNumber <= 1) {
        Graphics.drawRegion(g, backgroundImage, slideOffset + 0, 0, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), 0, clipRect);
      }

      if (pageNumber <= 2) {
        iconSprite.setSequence(0);
        iconSprite.paintClipped(g, slideOffset + px + pageWidth * 1, py, false, clipRect);
        for (int i = 0; i < 3; i++) {
          for (int j = 0; j < pageLines[i].length; j++) {
            TextPainter.drawTextClipped(g, pageLines[i][j], GameCanvas.offsetX + 260 + slideOffset + pageWidth * 1, i * 155 + 25 + j * 30, -1, clipRect);
          }
        }
      }

      if (pageNumber > 0 && pageNumber <= 3) {
        iconSprite.setSequence(1);
        iconSprite.paintClipped(g, slideOffset + px + pageWidth * 2, py, false, clipRect);
        for (int i = 0; i < 3; i++) {
          for (int j = 0; j < pageLines[i + 3].length; j++) {
            TextPainter.drawTextClipped(g, pageLines[i + 3][j], GameCanvas.offsetX + 260 + slideOffset + pageWidth * 2, i * 155 + 25 + j * 30, -1, clipRect);
          }
        }
      }

      if (pageNumber >= 2 && pageNumber <= 4) {
        iconSprite.setSequence(2);
        iconSprite.paintClipped(g, slideOffset + px + pageWidth * 3, py, false, clipRect);
        for (int i = 0; i < 3; i++) {
          for (int j = 0; j < pageLines[i + 6].length; j++) {
            TextPainter.drawTextClipped(g, pageLines[i + 6][j], GameCanvas.offsetX + 260 + slideOffset + pageWidth * 3, i * 155 + 25 + j * 30, -1, clipRect);
          }
        }
      }

      if (pageNumber >= 3 && pageNumber <= 5) {
        iconSprite.setSequence(3);
        iconSprite.paintClipped(g, slideOffset + px + pageWidth * 4, py, false, clipRect);
        for (int i = 0; i < 3; i++) {
          for (int j = 0; j < pageLines[i + 9].length; j++) {
            TextPainter.drawTextClipped(g, pageLines[i + 9][j], GameCanvas.offsetX + 260 + slideOffset + pageWidth * 4, i * 155 + 25 + j * 30, -1, clipRect);
          }
        }
      }

      if (pageNumber >= 4 && pageNumber <= 6) {
        iconSprite.setSequence(4);
        iconSprite.paintClipped(g, slideOffset + px + pageWidth * 5, py, false, clipRect);
        for (int i = 0; i < 3; i++) {
          for (int j = 0; j < pageLines[i + 12].length; j++) {
            TextPainter.drawTextClipped(g, pageLines[i + 12][j], GameCanvas.offsetX + 260 + slideOffset + pageWidth * 5, i * 155 + 25 + j * 30, -1, clipRect);
          }
        }
      }

      if (pageNumber >= 5 && pageNumber <= 7) {
        iconSprite.setSequence(5);
        iconSprite.paintClipped(g, slideOffset + px + pageWidth * 6, py, false, clipRect);
        for (int i = 0; i < 2; i++) {
          for (int j = 0; j < pageLines[i + 15].length; j++) {
            TextPainter.drawTextClipped(g, pageLines[i + 15][j], GameCanvas.offsetX + 260 + slideOffset + pageWidth * 6, i * 155 + 25 + j * 30, -1, clipRect);
          }
        }
      }

      // The indicator overlay is sequence pageNumber + 1.
      panelSprite.setSequence(pageNumber + 1);
      panelSprite.paintClipped(g, px, py, false, null);
      break;
    }
    case 5: {
      if (backgrounds[0] != null) {
        Graphics.drawImage(g, backgrounds[0], 0, 0, 0);
      }
      if (backgrounds[1] != null) {
        Graphics.drawImage(g, backgrounds[1], backgrounds[1].getWidth(), 0, 0);
      }
      if (backgrounds[2] != null) {
        Graphics.drawImage(g, backgrounds[2], 0, backgrounds[2].getHeight(), 0);
      }
      if (backgrounds[3] != null) {
        Graphics.drawImage(g, backgrounds[3], backgrounds[3].getWidth(), backgrounds[3].getHeight(), 0);
      }

      panelSprite.setSequence(0);
      panelSprite.paintClipped(g, centerX, centerY, false, null);

      // Entry text is loaded here, not in update, so each selection reads and wraps its text only
      // once; the scroll position is reset first.
      if (textLoaded) {
        textLoaded = false;
        textScrollY = GameCanvas.designHeight / 2 + 20;
        Item item = game.menuTable.getItem(0, pageIndex);
        publisherText = null;
        publisherText = item.getString(0);
        textLines = TextPainter.wrapText(publisherText, 340);
      }

      // The text clip is tabRect turned into absolute design coordinates, made one line shorter at
      // the bottom.
      short[] clip = {(short) (GameCanvas.designWidth / 2 + tabRect[0]), (short) (GameCanvas.designHeight / 2 + tabRect[1]), (short) tabRect[2],
          (short) (tabRect[3] - TextPainter.lineHeightValue())};
      for (int i = 0; textLines != null && i < textLines.length; i++) {
        TextPainter.drawTextClipped(g, textLines[i], GameCanvas.offsetX + 80, TextPainter.lineHeightValue() * i + textScrollY, -16777216, clip);
      }

      // Scroll bar for text longer than the panel.
      if (textLines != null && textLines.length * TextPainter.lineHeightValue() > tabRect[3]) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(-16776961);
        int barX = GameCanvas.offsetX + 431;
        int barY = GameCanvas.offsetY + 256;
        Graphics.setClip(g, barX, barY, barX + 10, barY + 185);
        g.getCanvas().drawRect(barX, barY, barX + 10, barY + 185, paint);
        // Scroll bar: with a 200-high panel and 20 lines of 25, percent is 200 * 100 / 500 = 40
        // and the thumb is 80 high.
        int percent = tabRect[3] * 100 / (textLines.length * TextPainter.lineHeightValue());
        int thumbHeight = tabRect[3] * percent / 100;
        // The thumb moves up from barY by percent of how far textScrollY has moved from its
        // starting value.
        Graphics.fillRect(g, barX + 1, barY - percent * (textScrollY - (GameCanvas.designHeight / 2 + 20)) / 100, 9, thumbHeight, -16776961);
      }

      iconSprite.setSequence(pageIndex);
      iconSprite.paintClipped(g, centerX, centerY, false, null);

      clip[0] = (short) (GameCanvas.designWidth / 2 + listRect[0]);
      clip[1] = (short) (GameCanvas.designHeight / 2 + listRect[1]);
      clip[2] = (short) listRect[2];
      clip[3] = (short) listRect[3];
      // All 23 rows are laid out 80 apart from mapY, but only rows whose y lies inside the screen
      // are painted.
      for (int i = 0; i < 23; i++) {
        int rowY = mapY + i * 80;
        if (rowY > 0 && rowY < GameCanvas.designHeight) {
          // The selected row uses the variant sequence 23 further on.
          if (pageIndex == i) {
            goldSprite.setSequence(i + 23);
          } else {
            goldSprite.setSequence(i);
          }
          goldSprite.paintClipped(g, centerX + 275, rowY, false, clip);
        }
      }

      // Up and down scroll hints appear when the list is not at its top or bottom position.
      if (mapY < 60) {
        panelSprite.setSequence(1);
        panelSprite.paintClipped(g, centerX, centerY, false, null);
      }
      if (mapY > 460 - rowHeight * 22) {
        panelSprite.setSequence(2);
        panelSprite.paintClipped(g, centerX, centerY, false, null);
      }
      break;
    }
    case 6:
      if (panelSprite != null) {
        panelSprite.setSequence(0);
        panelSprite.paintClipped(g, centerX, centerY, false, null);
        // Difficulty highlight is sequence levelSelect[1] + 1; sequences 7 and 8 cover the two
        // upper difficulties while stageStates has not reached 2 or 3.
        panelSprite.setSequence(levelSelect[1] + 1);
        panelSprite.paintClipped(g, centerX, centerY, false, null);
        // Map index is stage plus three times chapter, as in update.
        if (GameCanvas.stageStates[levelSelect[2] + levelSelect[3] * 3] < 2) {
          panelSprite.setSequence(7);
          panelSprite.paintClipped(g, centerX, centerY, false, null);
        }
        if (GameCanvas.stageStates[levelSelect[2] + levelSelect[3] * 3] < 3) {
          panelSprite.setSequence(8);
          panelSprite.paintClipped(g, centerX, centerY, false, null);
        }
      }
      if (iconSprite != null) {
        iconSprite.setSequence(levelSelect[2]);
        iconSprite.paintClipped(g, centerX, centerY, false, null);
        iconSprite.setSequence(levelSelect[3] + 3);
        iconSprite.paintClipped(g, centerX, centerY, false, null);
        // When the third stage of the chapter has no record, sequence 9 is drawn, or 8 when the
        // second stage also has none.
        if (GameCanvas.stageRecords[levelSelect[3] * 3 + 2] == 0) {
          iconSprite.setSequence(9);
          if (GameCanvas.stageRecords[levelSelect[3] * 3 + 1] == 0) {
            iconSprite.setSequence(8);
          }
          iconSprite.paintClipped(g, centerX, centerY, false, null);
        }
        if (levelSelect[3] > 0) {
          panelSprite.setSequence(5);
          panelSprite.paintClipped(g, centerX, centerY, false, null);
        }
        // The next-chapter arrow follows the rule update uses for the next-chapter button.
        if (levelSelect[3] < 4 && GameCanvas.stageRecords[(levelSelect[3] + 1) * 3] != 0) {
          panelSprite.setSequence(6);
          panelSprite.paintClipped(g, centerX, centerY, false, null);
        }
      }
      // Preview and decorations are drawn only once their bitmaps are loaded.
      if (backgroundImage != null) {
        Graphics.drawImage(g, backgroundImage, centerX, centerY, 0);
        if (arrowImage != null) {
          drawBorderSprites(g, arrowImage, centerX, centerY);
        }
      }
      break;
    case 7:
      if (panelSprite != null) {
        panelSprite.setSequence(0);
        panelSprite.paintClipped(g, centerX, centerY, false, null);
      }
      if (menuSprite != null) {
        menuSprite.advance(true);
        menuSprite.paintClipped(g, centerX, centerY, false, null);
      }
      // A translucent band behind the card row with black bars covering the 40-unit margins at
      // both ends.
      Graphics.fillRect(g, 0, 280, GameCanvas.designWidth, 120, 1426063360);
      Graphics.setColor(-16777216);
      Graphics.fillRect(g, 0, 280, 40, 120, -16777216);
      Graphics.fillRect(g, GameCanvas.designWidth - 40, 280, 40, 120, -16777216);
      if (iconSprite != null) {
        // Available cards show their picture, in-deck cards get unitSprite sequence 0 on top, and
        // locked cards show only unitSprite sequence 1.
        for (int i = 0; i < slotStates.length; i++) {
          if (slotStates[i][1] == 0) {
            iconSprite.setSequence(slotStates[i][0]);
            iconSprite.paintClipped(g, cardWidth * i + GameCanvas.offsetX + cardRowX, centerY + 100 - GameCanvas.offsetY, false, panelRect);
          } else if (slotStates[i][1] == 1) {
            iconSprite.setSequence(slotStates[i][0]);
            iconSprite.paintClipped(g, cardWidth * i + GameCanvas.offsetX + cardRowX, centerY + 100 - GameCanvas.offsetY, false, panelRect);
            unitSprite.setSequence(0);
            unitSprite.paintClipped(g, cardWidth * i + GameCanvas.offsetX + cardRowX, centerY + 100 - GameCanvas.offsetY, false, panelRect);
          } else if (slotStates[i][1] == 2) {
            unitSprite.setSequence(1);
            unitSprite.paintClipped(g, cardWidth * i + GameCanvas.offsetX + cardRowX, centerY + 100 - GameCanvas.offsetY, false, panelRect);
          }
        }
        // Deck slots are drawn 149 units apart starting at centerX - 291.
        for (int i = 0; i < slotOccupants.length; i++) {
          if (slotOccupants[i] >= 0) {
            towerSprite.setSequence(slotOccupants[i]);
            towerSprite.paintClipped(g, i * 149 + (centerX - 291), centerY - 60, false, null);
          }
        }
      }
      // Scroll hints show when the card row extends past either edge of the design area.
      if (cardRowX < 0) {
        panelSprite.setSequence(2);
        panelSprite.paintClipped(g, centerX, centerY, false, null);
      }
      if (cardRowX + GameCanvas.heroList.size() * cardWidth > GameCanvas.designWidth) {
        panelSprite.setSequence(1);
        panelSprite.paintClipped(g, centerX, centerY, false, null);
      }
      // The card being dragged follows the finger.
      if (pendingSelect && goldSprite != null) {
        goldSprite.setSequence(pressedIndex);
        // On screens wider than 800 the screen-pixel touch point is shifted by (scale - 1) times
        // itself to move it toward design coordinates.
        if (GameCanvas.screenWidth > 800) {
          goldSprite.paintClipped(g, (int) (touchNow[0] - touchNow[0] * (GameCanvas.scaleX - 1.0F)),
              (int) (touchNow[1] - touchNow[1] * (GameCanvas.scaleY - 1.0F)), false, null);
          break;
        }
        goldSprite.paintClipped(g, (int) touchNow[0], (int) touchNow[1], false, null);
      }
      break;
    case 8: {
      if (backgrounds[0] != null) {
        Graphics.drawImage(g, backgrounds[0], 0, GameCanvas.offsetY + 0, 0);
      }
      if (backgrounds[1] != null) {
        Graphics.drawImage(g, backgrounds[1], backgrounds[1].getWidth(), GameCanvas.offsetY + 0, 0);
      }
      if (backgrounds[2] != null) {
        Graphics.drawImage(g, backgrounds[2], 0, GameCanvas.offsetY + backgrounds[2].getHeight(), 0);
      }
      if (backgrounds[3] != null) {
        Graphics.drawImage(g, backgrounds[3], backgrounds[3].getWidth(), GameCanvas.offsetY + backgrounds[3].getHeight(), 0);
      }
      if (panelSprite != null) {
        panelSprite.setSequence(0);
        panelSprite.paintClipped(g, centerX, centerY, false, null);
        panelSprite.setSequence(9);
        panelSprite.paintClipped(g, centerX, centerY, false, null);
        panelSprite.setSequence(10);
        panelSprite.paintClipped(g, centerX, centerY, false, null);
        panelSprite.setSequence(11);
        panelSprite.paintClipped(g, centerX, centerY, false, null);
        panelSprite.setSequence(12);
        panelSprite.paintClipped(g, centerX, centerY, false, null);
        panelSprite.setSequence(13);
        panelSprite.paintClipped(g, centerX, centerY, false, null);
      }
      // The card picture follows selectedIndex, which the previous and next buttons keep equal to
      // the current card's id.
      iconSprite.setSequence(selectedIndex);
      iconSprite.paintClipped(g, centerX, centerY, false, null);
      if (selectedIndex > 0) {
        panelSprite.setSequence(1);
        panelSprite.paintClipped(g, centerX, centerY, false, null);
      }
      if (hasNextCard) {
        panelSprite.setSequence(2);
        panelSprite.paintClipped(g, centerX, centerY, false, null);
      }
      if (selectedTab == 0) {
        panelSprite.setSequence(5);
      } else if (selectedTab == 1) {
        panelSprite.setSequence(6);
      } else if (selectedTab == 2) {
        panelSprite.setSequence(7);
      } else if (selectedTab == 3) {
        panelSprite.setSequence(8);
      }
      panelSprite.paintClipped(g, centerX, centerY, false, null);

      if (currentCard != null) {
        // Card stats including the bonuses of the equipped items.
        int attackBonus = 0;
        int attackPercent = 0;
        // Stats start from the card's base speed and range and add each equipped item's bonuses;
        // speedBonus shortens the interval.
        int interval = currentCard.speed;
        int range = currentCard.range;
        if (currentCard.items[0] != null) {
          attackBonus = currentCard.items[0].attackBonus + 0;
          attackPercent = currentCard.items[0].defenseBonus + 0;
          interval -= currentCard.items[0].speedBonus;
          range += currentCard.items[0].rangeBonus;
          goldSprite.setSequence(currentCard.items[0].iconId);
          goldSprite.paintClipped(g, GameCanvas.offsetX + 56, GameCanvas.offsetY + 248, false, null);
        }
        if (currentCard.items[1] != null) {
          attackBonus += currentCard.items[1].attackBonus;
          attackPercent += currentCard.items[1].defenseBonus;
          interval -= currentCard.items[1].speedBonus;
          range += currentCard.items[1].rangeBonus;
          unitSprite.setSequence(currentCard.items[1].iconId);
          unitSprite.paintClipped(g, GameCanvas.offsetX + 56 + 133, GameCanvas.offsetY + 248, false, null);
        }
        if (currentCard.items[2] != null) {
          attackBonus += currentCard.items[2].attackBonus;
          attackPercent += currentCard.items[2].defenseBonus;
          interval -= currentCard.items[2].speedBonus;
          range += currentCard.items[2].rangeBonus;
          towerSprite.setSequence(currentCard.items[2].iconId);
          towerSprite.paintClipped(g, GameCanvas.offsetX + 56 + 266, GameCanvas.offsetY + 248, false, null);
        }
        if (currentCard.items[3] != null) {
          attackBonus += currentCard.items[3].attackBonus;
          attackPercent += currentCard.items[3].defenseBonus;
          interval -= currentCard.items[3].speedBonus;
          range += currentCard.items[3].rangeBonus;
          menuSprite.setSequence(currentCard.items[3].iconId);
          menuSprite.paintClipped(g, GameCanvas.offsetX + 56 + 399, GameCanvas.offsetY + 248, false, null);
        }
        // Shown speed = (7000 - interval * 100) / 29 + 50 with the interval at least 12: interval
        // 40 gives 3000 / 29 + 50 = 153, and any interval below 12 gives 250.
        int speed = (7000 - (interval < 12 ? 12 : interval) * 100) / 29 + 50;
        GameScene.drawNumber(g, currentCard.level, backgroundImage, 12, 660, 50, 0);
        int attack = currentCard.attack + attackBonus;
        // Shown attack = base + summed attackBonus + base * summed defenseBonus / 100; base 100,
        // bonus 10 and 20 give 100 + 10 + 20 = 130.
        GameScene.drawNumber(g, currentCard.attack * attackPercent / 100 + attack, backgroundImage, 12, 660, 105, 0);
        GameScene.drawNumber(g, speed, backgroundImage, 12, 660, 160, 0);
        GameScene.drawNumber(g, range, backgroundImage, 12, 660, 215, 0);
        // Experience shown as a percentage of (int)(levelCost(level) * 480).
        GameScene.drawNumber(g, currentCard.experience * 100 / (int) (GameScene.levelCost(currentCard.level) * 480.0F), backgroundImage, 12, 690, 270, 1);
        // Draws the last of the strip's 12 equal-width glyphs just after the percentage.
        Graphics.drawRegion(g, backgroundImage, GameCanvas.offsetX + 400 + 260 + 30 + 5, GameCanvas.offsetY + 50 + 220,
            backgroundImage.getWidth() - backgroundImage.getWidth() / 12, 0, backgroundImage.getWidth() / 12, backgroundImage.getHeight(), 0);
      }

      // Clip for the inventory row so items scrolled beyond the panel are hidden.
      short[] clip = {(short) (GameCanvas.offsetX + 70), (short) (GameCanvas.offsetY + 360), 658, 109};
      if (selectedTab == 0) {
        for (int i = 0; i < GameCanvas.equippedA.size(); i++) {
          StageData item = (StageData) GameCanvas.equippedA.elementAt(i);
          goldSprite.setSequence(item.iconId);
          goldSprite.paintClipped(g, itemSpacing * i + GameCanvas.offsetX + listX, GameCanvas.offsetY + 415, false, clip);
        }
      } else if (selectedTab == 1) {
        for (int i = 0; i < GameCanvas.equippedB.size(); i++) {
          StageData item = (StageData) GameCanvas.equippedB.elementAt(i);
          unitSprite.setSequence(item.iconId);
          unitSprite.paintClipped(g, itemSpacing * i + GameCanvas.offsetX + listX, GameCanvas.offsetY + 415, false, clip);
        }
      } else if (selectedTab == 2) {
        for (int i = 0; i < GameCanvas.equippedC.size(); i++) {
          StageData item = (StageData) GameCanvas.equippedC.elementAt(i);
          towerSprite.setSequence(item.iconId);
          towerSprite.paintClipped(g, itemSpacing * i + GameCanvas.offsetX + listX, GameCanvas.offsetY + 415, false, clip);
        }
      } else if (selectedTab == 3) {
        for (int i = 0; i < GameCanvas.equippedD.size(); i++) {
          StageData item = (StageData) GameCanvas.equippedD.elementAt(i);
          menuSprite.setSequence(item.iconId);
          menuSprite.paintClipped(g, itemSpacing * i + GameCanvas.offsetX + listX, GameCanvas.offsetY + 415, false, clip);
        }
      }

      // The dragged item follows the finger.
      if (pendingSelect && draggedItemId >= 0) {
        if (selectedTab == 0) {
          goldSprite.setSequence(draggedItemId);
          goldSprite.paintClipped(g, (int) touchNow[0], (int) touchNow[1], false, null);
          break;
        }
        if (selectedTab == 1) {
          unitSprite.setSequence(draggedItemId);
          unitSprite.paintClipped(g, (int) touchNow[0], (int) touchNow[1], false, null);
          break;
        }
        if (selectedTab == 2) {
          towerSprite.setSequence(draggedItemId);
          towerSprite.paintClipped(g, (int) touchNow[0], (int) touchNow[1], false, null);
          break;
        }
        if (selectedTab == 3) {
          menuSprite.setSequence(draggedItemId);
          menuSprite.paintClipped(g, (int) touchNow[0], (int) touchNow[1], false, null);
        }
      }
      break;
    }
    case 9: {
      Graphics.drawImage(g, backgrounds[0], 0, GameCanvas.offsetY + 0, 0);
      Graphics.drawImage(g, backgrounds[1], backgrounds[1].getWidth(), GameCanvas.offsetY + 0, 0);
      Graphics.drawImage(g, backgrounds[2], 0, GameCanvas.offsetY + backgrounds[2].getHeight(), 0);
      Graphics.drawImage(g, backgrounds[3], backgrounds[3].getWidth(), GameCanvas.offsetY + backgrounds[3].getHeight(), 0);

      panelSprite.setSequence(0);
      panelSprite.paintClipped(g, centerX, centerY, false, null);

      // Group tabs are panel sequences 4 to 9; the active one is painted after an opaque colour,
      // the others after a translucent one.
      for (int i = 4; i < 10; i++) {
        if (costGroup + 4 == i) {
          Graphics.setColor(-16777216);
        } else {
          Graphics.setColor(1711276032);
        }
        panelSprite.setSequence(i);
        panelSprite.paintClipped(g, centerX, centerY, false, null);
      }

      Graphics.setColor(-16777216);
      panelSprite.setSequence(10);
      panelSprite.paintClipped(g, centerX, centerY, false, null);

      // listClip holds the item pictures; priceClip is 40 units narrower so the prices stop a
      // little earlier.
      short[] listClip = new short[4];
      short[] priceClip = new short[4];
      listClip[0] = (short) (GameCanvas.offsetX + 75);
      listClip[1] = (short) (GameCanvas.offsetY + 100);
      listClip[2] = 650;
      listClip[3] = 500;
      priceClip[0] = (short) (GameCanvas.offsetX + 75);
      priceClip[1] = (short) (GameCanvas.offsetY + 100);
      priceClip[2] = 610;
      priceClip[3] = 500;

      // Prices use a smaller font, reset to 25 after the row.
      TextPainter.initWithSize(20.0F);

      // Item row with prices; owned items show "--".
      if (costGroup >= 0 && costGroup < 6) {
        if (costGroup == 0) {
          for (int i = 0; i < costCounts[0]; i++) {
            panelSprite.setSequence(1);
            panelSprite.paintClipped(g, itemSpacing * i + GameCanvas.offsetX + listX, GameCanvas.offsetY + 218, false, listClip);
            if (towerLocked[i]) {
              Graphics.setColor(1342177280);
              TextPainter.drawTextClipped(g, "--", GameCanvas.offsetX + listX + 18 + itemSpacing * i - 24, GameCanvas.offsetY + 259, -1, priceClip);
            } else {
              TextPainter.drawTextClipped(g, "" + towerCosts[i], GameCanvas.offsetX + listX + itemSpacing * i - 24, GameCanvas.offsetY + 259, -1, priceClip);
            }
            costSprite.setSequence(i);
            costSprite.paintClipped(g, itemSpacing * i + GameCanvas.offsetX + listX, GameCanvas.offsetY + 218, false, listClip);
            Graphics.setColor(-16777216);
          }
        } else if (costGroup == 1) {
          for (int i = 0; i < costCounts[1]; i++) {
            panelSprite.setSequence(1);
            panelSprite.paintClipped(g, itemSpacing * i + GameCanvas.offsetX + listX, GameCanvas.offsetY + 218, false, listClip);
            if (itemLocked[i]) {
              Graphics.setColor(1342177280);
              TextPainter.drawTextClipped(g, "--", GameCanvas.offsetX + listX + 18 + itemSpacing * i - 24, GameCanvas.offsetY + 259, -1, priceClip);
            } else {
              TextPainter.drawTextClipped(g, "" + itemCosts[i], GameCanvas.offsetX + listX + itemSpacing * i - 24, GameCanvas.offsetY + 259, -1, priceClip);
            }
            iconSprite.setSequence(i);
            iconSprite.paintClipped(g, itemSpacing * i + GameCanvas.offsetX + listX, GameCanvas.offsetY + 218, false, listClip);
            Graphics.setColor(-16777216);
          }
        } else if (costGroup == 2) {
          for (int i = 0; i < costCounts[2]; i++) {
            panelSprite.setSequence(1);
            panelSprite.paintClipped(g, itemSpacing * i + GameCanvas.offsetX + listX, GameCanvas.offsetY + 218, false, listClip);
            // Group 2 prices start at index 15 + 9 + 5 = 29 of the shared arrays, the same offset
            // update uses.
            if (itemLocked[costCounts[1] + i + costCounts[4] + costCounts[3]]) {
              Graphics.setColor(1342177280);
              TextPainter.drawTextClipped(g, "--", GameCanvas.offsetX + listX + 18 + itemSpacing * i - 24, GameCanvas.offsetY + 259, -1, priceClip);
            } else {
              TextPainter.drawTextClipped(g, "" + itemCosts[costCounts[1] + i + costCounts[4] + costCounts[3]], GameCanvas.offsetX + listX + itemSpacing * i - 24,
                  GameCanvas.offsetY + 259, -1, priceClip);
            }
            goldSprite.setSequence(i);
            goldSprite.paintClipped(g, itemSpacing * i + GameCanvas.offsetX + listX, GameCanvas.offsetY + 218, false, listClip);
            Graphics.setColor(-16777216);
          }
        } else if (costGroup == 3) {
          for (int i = 0; i < costCounts[3]; i++) {
            panelSprite.setSequence(1);
            panelSprite.paintClipped(g, itemSpacing * i + GameCanvas.offsetX + listX, GameCanvas.offsetY + 218, false, listClip);
            if (itemLocked[costCounts[1] + i + costCounts[4]]) {
              Graphics.setColor(1342177280);
              TextPainter.drawTextClipped(g, "--", GameCanvas.offsetX + listX + 18 + itemSpacing * i - 24, GameCanvas.offsetY + 259, -1, priceClip);
            } else {
              TextPainter.drawTextClipped(g, "" + itemCosts[costCounts[1] + i + costCounts[4]], GameCanvas.offsetX + listX + itemSpacing * i - 24, GameCanvas.offsetY + 259,
                  -1, priceClip);
            }
            unitSprite.setSequence(i);
            unitSprite.paintClipped(g, itemSpacing * i + GameCanvas.offsetX + listX, GameCanvas.offsetY + 218, false, listClip);
            Graphics.setColor(-16777216);
          }
        } else if (costGroup == 4) {
          for (int i = 0; i < costCounts[4]; i++) {
            panelSprite.setSequence(1);
            panelSprite.paintClipped(g, itemSpacing * i + GameCanvas.offsetX + listX, GameCanvas.offsetY + 218, false, listClip);
            if (itemLocked[costCounts[1] + i]) {
              Graphics.setColor(1342177280);
              TextPainter.drawTextClipped(g, "--", GameCanvas.offsetX + listX + 18 + itemSpacing * i - 24, GameCanvas.offsetY + 259, -1, priceClip);
            } else {
              TextPainter.drawTextClipped(g, "" + itemCosts[costCounts[1] + i], GameCanvas.offsetX + listX + itemSpacing * i - 24, GameCanvas.offsetY + 259, -1, priceClip);
            }
            towerSprite.setSequence(i);
            towerSprite.paintClipped(g, itemSpacing * i + GameCanvas.offsetX + listX, GameCanvas.offsetY + 218, false, listClip);
            Graphics.setColor(-16777216);
          }
        } else if (costGroup == 5) {
          for (int i = 0; i < costCounts[5]; i++) {
            panelSprite.setSequence(1);
            panelSprite.paintClipped(g, itemSpacing * i + GameCanvas.offsetX + listX, GameCanvas.offsetY + 218, false, listClip);
            if (GameCanvas.shopItem1Owned && i == 1) {
              Graphics.setColor(1342177280);
              TextPainter.drawTextClipped(g, "--", GameCanvas.offsetX + listX + 18 + itemSpacing * i - 24, GameCanvas.offsetY + 259, -1, priceClip);
            } else {
              TextPainter.drawTextClipped(g, "" + itemCosts[costCounts[1] + i + costCounts[2] + costCounts[3] + costCounts[4]], GameCanvas.offsetX + listX + itemSpacing * i - 24,
                  GameCanvas.offsetY + 259, -1, priceClip);
            }
            menuSprite.setSequence(i);
            menuSprite.paintClipped(g, itemSpacing * i + GameCanvas.offsetX + listX, GameCanvas.offsetY + 218, false, listClip);
            Graphics.setColor(-16777216);
          }
        }
      }

      // The detail panel for the selected item follows; each group uses its own sprite, with the
      // large picture at sequence selectedCost plus the group's item count.
      TextPainter.initWithSize(25.0F);

      // Details of the selected item.
      if (costGroup == 0 && selectedCost >= 0) {
        // Hero cards show the current card's attack, speed and range, and items show their
        // bonuses.
        costSprite.setSequence(selectedCost);
        costSprite.paintClipped(g, GameCanvas.offsetX + 120, GameCanvas.offsetY + 360, false, null);
        costSprite.setSequence(selectedCost + costCounts[0]);
        costSprite.paintClipped(g, centerX, centerY, false, null);
        panelSprite.setSequence(3);
        panelSprite.paintClipped(g, centerX, centerY, false, null);
        if (currentCard != null) {
          GameScene.drawNumber(g, currentCard.attack, backgroundImage, 12, 350, 330, 0);
          GameScene.drawNumber(g, currentCard.speed, backgroundImage, 12, 510, 330, 0);
          GameScene.drawNumber(g, currentCard.range, backgroundImage, 12, 680, 330, 0);
        }
        if (tipLines != null) {
          for (int i = 0; i < tipLines.length; i++) {
            TextPainter.drawText(g, tipLines[i], GameCanvas.offsetX + 240, GameCanvas.offsetY + 360 + i * 30, -1);
          }
        }
      } else if (costGroup == 1 && selectedCost >= 0) {
        iconSprite.setSequence(selectedCost);
        iconSprite.paintClipped(g, GameCanvas.offsetX + 120, GameCanvas.offsetY + 360, false, null);
        iconSprite.setSequence(selectedCost + costCounts[1]);
        iconSprite.paintClipped(g, centerX, centerY, false, null);
        panelSprite.setSequence(3);
        panelSprite.paintClipped(g, centerX, centerY, false, null);
        if (selectedItem != null) {
          GameScene.drawNumber(g, selectedItem.attackBonus, backgroundImage, 12, 350, 330, 0);
          GameScene.drawNumber(g, selectedItem.speedBonus, backgroundImage, 12, 510, 330, 0);
          GameScene.drawNumber(g, selectedItem.rangeBonus, backgroundImage, 12, 680, 330, 0);
        }
        if (tipLines != null) {
          for (int i = 0; i < tipLines.length; i++) {
            TextPainter.drawText(g, tipLines[i], GameCanvas.offsetX + 240, GameCanvas.offsetY + 360 + i * 30, -1);
          }
        }
      } else if (costGroup == 2 && selectedCost >= 0) {
        goldSprite.setSequence(selectedCost);
        goldSprite.paintClipped(g, GameCanvas.offsetX + 120, GameCanvas.offsetY + 360, false, null);
        goldSprite.setSequence(selectedCost + costCounts[2]);
        goldSprite.paintClipped(g, centerX, centerY, false, null);
        if (textLines != null) {
          for (int i = 0; i < textLines.length; i++) {
            TextPainter.drawText(g, textLines[i], GameCanvas.offsetX + 240, GameCanvas.offsetY + 320, -1);
          }
        }
        if (tipLines != null) {
          for (int i = 0; i < tipLines.length; i++) {
            TextPainter.drawText(g, tipLines[i], GameCanvas.offsetX + 240, GameCanvas.offsetY + 360 + i * 30, -1);
          }
        }
      } else if (costGroup == 3 && selectedCost >= 0) {
        unitSprite.setSequence(selectedCost);
        unitSprite.paintClipped(g, GameCanvas.offsetX + 120, GameCanvas.offsetY + 360, false, null);
        unitSprite.setSequence(selectedCost + costCounts[3]);
        unitSprite.paintClipped(g, centerX, centerY, false, null);
        if (textLines != null) {
          for (int i = 0; i < textLines.length; i++) {
            TextPainter.drawText(g, textLines[i], GameCanvas.offsetX + 240, GameCanvas.offsetY + 320, -1);
          }
        }
        if (tipLines != null) {
          for (int i = 0; i < tipLines.length; i++) {
            TextPainter.drawText(g, tipLines[i], GameCanvas.offsetX + 240, GameCanvas.offsetY + 360 + i * 30, -1);
          }
        }
      } else if (costGroup == 4 && selectedCost >= 0) {
        towerSprite.setSequence(selectedCost);
        towerSprite.paintClipped(g, GameCanvas.offsetX + 120, GameCanvas.offsetY + 360, false, null);
        towerSprite.setSequence(selectedCost + costCounts[4]);
        towerSprite.paintClipped(g, centerX, centerY, false, null);
        if (textLines != null) {
          for (int i = 0; i < textLines.length; i++) {
            TextPainter.drawText(g, textLines[i], GameCanvas.offsetX + 240, GameCanvas.offsetY + 320, -1);
          }
        }
        if (tipLines != null) {
          for (int i = 0; i < tipLines.length; i++) {
            TextPainter.drawText(g, tipLines[i], GameCanvas.offsetX + 240, GameCanvas.offsetY + 360 + i * 30, -1);
          }
        }
      } else if (costGroup == 5 && selectedCost >= 0) {
        menuSprite.setSequence(selectedCost);
        menuSprite.paintClipped(g, GameCanvas.offsetX + 120, GameCanvas.offsetY + 360, false, null);
        menuSprite.setSequence(selectedCost + costCounts[5]);
        menuSprite.paintClipped(g, centerX, centerY, false, null);
        if (textLines != null) {
          for (int i = 0; i < textLines.length; i++) {
            TextPainter.drawText(g, textLines[i], GameCanvas.offsetX + 240, GameCanvas.offsetY + 320, -1);
          }
        }
        if (tipLines != null) {
          for (int i = 0; i < tipLines.length; i++) {
            TextPainter.drawText(g, tipLines[i], GameCanvas.offsetX + 240, GameCanvas.offsetY + 360 + i * 30, -1);
          }
        }
      }

      // The selection frame is drawn over the selected item, and the buy overlay, sequence 11,
      // only where the item can still be bought by the same rules update applies.
      if (selectedCost >= 0) {
        panelSprite.setSequence(2);
        panelSprite.paintClipped(g, selectedCost * itemSpacing + GameCanvas.offsetX + listX, GameCanvas.offsetY + 218, false, listClip);
        // Group 5 treats only item 1 as ownable, through shopItem1Owned; its other items always
        // show the overlay.
        if (costGroup == 0 && !towerLocked[selectedCost] || costGroup == 1 && !itemLocked[selectedCost]
            || costGroup == 2 && !itemLocked[selectedCost + costCounts[1] + costCounts[4] + costCounts[3]]
            || costGroup == 3 && !itemLocked[selectedCost + costCounts[1] + costCounts[4]]
            || costGroup == 4 && !itemLocked[selectedCost + costCounts[1]]
            || costGroup == 5 && (!GameCanvas.shopItem1Owned && selectedCost == 1 || selectedCost != 1)) {
          panelSprite.setSequence(11);
          panelSprite.paintClipped(g, selectedCost * itemSpacing + GameCanvas.offsetX + listX, GameCanvas.offsetY + 218, false, listClip);
        }
      }

      panelSprite.setSequence(12);
      // Sequence 12 switches to frame 1 at frameCounter 39 and 40, so it flashes for 2 of every 41
      // frames.
      if (frameCounter == 39 || frameCounter == 40) {
        panelSprite.setFrame(1);
      }
      panelSprite.paintClipped(g, centerX, centerY, false, null);

      // The player's gold is drawn with the 13-glyph digit strip held in arrowImage.
      GameScene.drawNumber(g, GameCanvas.gold, arrowImage, 13, 670, 70, 0);

      hudSprite.paintClipped(g, centerX, centerY, false, null);
      hudSprite.advance(true);
      break;
    }
    default:
      break;
    }
  }

  /**
   * Frees one group of resources per layer; layers run independently, and each null check lets a
   * layer run safely when its screen never loaded that resource.
   */
  @Override
  public final void onReleaseStep(int layer)
  {
    // Each sprite layer releases the sprite before nulling it so draw code checking for null sees
    // it gone.
    switch (layer) {
    case 10:
      if (panelSprite != null) {
        panelSprite.release();
        panelSprite = null;
      }
      break;
    case 20:
      if (iconSprite != null) {
        iconSprite.release();
        iconSprite = null;
      }
      break;
    case 30:
      if (goldSprite != null) {
        goldSprite.release();
        goldSprite = null;
      }
      break;
    case 40:
      if (unitSprite != null) {
        unitSprite.release();
        unitSprite = null;
      }
      break;
    case 50:
      if (towerSprite != null) {
        towerSprite.release();
        towerSprite = null;
      }
      break;
    case 60:
      if (menuSprite != null) {
        menuSprite.release();
        menuSprite = null;
      }
      if (costSprite != null) {
        costSprite.release();
        costSprite = null;
      }
      if (hudSprite != null) {
        hudSprite.release();
        hudSprite = null;
      }
      break;
    // Drops the text arrays, button rects and slotStates, and recycles the bitmaps still held; the
    // background tiles are only disposed.
    case 70:
      buttonRects = null;
      slotStates = null;
      publisherText = null;
      textLines = null;
      tipLines = null;
      if (backgroundImage != null) {
        if (!backgroundImage.getBitmap().isRecycled()) {
          backgroundImage.getBitmap().recycle();
        }
        backgroundImage.dispose();
        backgroundImage = null;
      }
      for (int i = 0; i < backgrounds.length; i++) {
        if (backgrounds[i] != null) {
          backgrounds[i].dispose();
          backgrounds[i] = null;
        }
      }
      if (arrowImage != null) {
        if (!arrowImage.getBitmap().isRecycled()) {
          arrowImage.getBitmap().recycle();
        }
        arrowImage.dispose();
        arrowImage = null;
      }
      break;
    // Clears the help texts and frees arrowImage if layer 70 has not already done so.
    case 80:
      if (pageLines != null) {
        for (int i = 0; i < pageLines.length; i++) {
          if (pageLines[i] != null) {
            pageLines[i] = null;
          }
        }
        pageLines = null;
      }
      if (arrowImage != null) {
        if (!arrowImage.getBitmap().isRecycled()) {
          arrowImage.getBitmap().recycle();
        }
        arrowImage.dispose();
        arrowImage = null;
      }
      break;
    // Last layer drops the remaining arrays and asks the VM to collect garbage after the bitmaps
    // have gone.
    case 90:
      slotStates = null;
      panelRect = null;
      System.gc();
      break;
    default:
      break;
    }
  }
}
