package game.td.core.free;

import af.anim.GameContext;
import af.anim.Sprite;
import app.platform.Bitmap2;
import app.platform.Graphics;
import app.props.Item;
import app.script.ScriptListener;
import app.script.ScriptPool;

/**
 * Enemy sprite. Only the three-argument constructor sets owner2, and paintClipped dereferences it
 * for the badge, banner, frozen and weapon-effect overlays.
 */
public final class Monster extends Sprite implements ScriptListener {

    ScriptPool listener;
    public short kind;
    public Unit parentUnit;
    public boolean active2;
    public byte state;
    public byte mode;
    public int[] counters;
    public int pathIndex;
    public int pathLength;
    public int waypointX;
    public int waypointY;
    public int distance;
    public int travelled;
    public int delay;
    public byte bleedTicks;
    public byte stunTicks;
    public byte slowTicks;
    public int damageTaken;
    public boolean hitFlash;
    public boolean showBanner;
    public boolean showUpArrow;
    public int upArrowOffset;
    public int upArrowAlpha;
    public boolean isExpired;
    public byte bonusType;
    public int scoreValue;
    public int goldValue;
    public byte rewardFlag;
    public byte dropCount;
    public byte rank;
    public byte[] animFrames;
    public byte animIndex;
    public boolean isMoving;
    public byte speedLevel;
    public byte armor;
    public int shieldHp;
    public byte poisonLevel;
    public byte freezeLevel;
    public byte[] nextWeaponIds;
    public boolean isWeakened;
    public boolean isTargeted;
    public int targetId;
    public byte[] statusBytes;
    public int hitCooldown;
    public byte laneId;
    Sprite skillSprite;
    boolean[] lockedSides;
    Bitmap2 upIcon;
    boolean isFrozen;
    int laneX;
    int laneY;
    byte entryIndex;
    int exitIndex;
    boolean isBlocked;
    boolean isAttacking;
    byte attackPhase;
    GameScene owner2;
    public byte badgeId;
    UnitStats[] unitStats;
    Sprite[] effectSprites;
    Sprite[] hitSprites;

    /**
     * Leaves owner2 null, so the overlays that need resources cannot be drawn on this instance.
     */
    public Monster(GameContext context, int frameIndex) {
        super(context, frameIndex);
        listener = null;
        kind = 0;
        active2 = false;
        state = 0;
        mode = 0;
        counters = new int[2];
        pathIndex = 0;
        pathLength = 0;
        waypointX = 0;
        waypointY = 0;
        distance = 0;
        travelled = 0;
        delay = 0;
        bleedTicks = 0;
        stunTicks = 0;
        slowTicks = 0;
        damageTaken = 0;
        hitFlash = false;
        showBanner = false;
        showUpArrow = false;
        upArrowOffset = 0;
        upArrowAlpha = 0xff;
        isExpired = false;
        bonusType = 0;
        scoreValue = 0;
        goldValue = 0;
        rewardFlag = 0;
        dropCount = 0;
        rank = 2;
        animFrames = new byte[9];
        animIndex = 0;
        isMoving = false;
        speedLevel = 1;
        armor = 0;
        shieldHp = 0;
        poisonLevel = 0;
        freezeLevel = 0;
        nextWeaponIds = new byte[2];
        isWeakened = false;
        isTargeted = false;
        targetId = 0;
        statusBytes = new byte[4];
        lockedSides = new boolean[2];
        hitCooldown = 0;
        laneId = -1;
        isFrozen = false;
        laneX = 0;
        laneY = 0;
        entryIndex = 0;
        exitIndex = 0;
        isBlocked = false;
        isAttacking = false;
        attackPhase = 0;
        unitStats = new UnitStats[2];
        effectSprites = new Sprite[2];
        hitSprites = new Sprite[7];
    }

    /**
     * Same defaults as the other constructor, plus owner2, which the overlay resources load from.
     */
    public Monster(GameContext context, short frameIndex, GameScene owner) {
        super(context, frameIndex);
        listener = null;
        kind = 0;
        active2 = false;
        state = 0;
        mode = 0;
        counters = new int[2];
        pathIndex = 0;
        pathLength = 0;
        waypointX = 0;
        waypointY = 0;
        distance = 0;
        travelled = 0;
        delay = 0;
        bleedTicks = 0;
        stunTicks = 0;
        slowTicks = 0;
        damageTaken = 0;
        hitFlash = false;
        showBanner = false;
        showUpArrow = false;
        upArrowOffset = 0;
        upArrowAlpha = 0xff;
        isExpired = false;
        bonusType = 0;
        scoreValue = 0;
        goldValue = 0;
        rewardFlag = 0;
        dropCount = 0;
        rank = 2;
        animFrames = new byte[9];
        animIndex = 0;
        isMoving = false;
        speedLevel = 1;
        armor = 0;
        shieldHp = 0;
        poisonLevel = 0;
        freezeLevel = 0;
        nextWeaponIds = new byte[2];
        isWeakened = false;
        isTargeted = false;
        targetId = 0;
        statusBytes = new byte[4];
        lockedSides = new boolean[2];
        hitCooldown = 0;
        laneId = -1;
        isFrozen = false;
        laneX = 0;
        laneY = 0;
        entryIndex = 0;
        exitIndex = 0;
        isBlocked = false;
        isAttacking = false;
        attackPhase = 0;
        unitStats = new UnitStats[2];
        effectSprites = new Sprite[2];
        hitSprites = new Sprite[7];
        this.owner2 = owner;
    }

    /**
     * Draw order: badge under the body, then banner, rising arrow, frozen overlay and weapon
     * effects on top.
     */
    @Override
    public final void paintClipped(Graphics g, int x, int y, boolean flag, short[] a) {
        if (badgeId > 0) {
            if (skillSprite == null) {
                Item item = owner2.dataTable.getItem(6, badgeId);
                skillSprite = new Sprite(owner2.resourceFile, (short) item.getInt(0));
                skillSprite.setFrame(0);
            }
            skillSprite.paintClipped(g, x, y, false, null);
        }

        super.paintClipped(g, x, y, flag, a);
        if (showBanner) {
            if (hitSprites[0] == null) {
                hitSprites[0] = new Sprite(owner2.resourceFile, (short) 6);
                hitSprites[0].setFrame(0);
            }
            hitSprites[0].paintClipped(g, x, y, false, null);
        }

        // The arrow rises 3 px per paint for up to 42 paints, 126 px in all. After offset 25 the
        // alpha drops 15 per paint, 255 to 0 over 17 paints. Alpha is clamped to 1 because a
        // negative value shifted left by 24 would give a high alpha byte.
        if (showUpArrow) {
            if (upIcon == null) {
                // Loaded once and released in attach().
                upIcon = Bitmap2.load("up");
            }
            if (upArrowOffset < 42) {
                upArrowOffset++;
                if (upArrowOffset > 25) {
                    upArrowAlpha -= 15;
                    if (upArrowAlpha <= 0) {
                        upArrowAlpha = 1;
                        upArrowOffset = 42;
                    }
                }
                Graphics.setAlpha(upArrowAlpha << 24);
                Graphics.drawImage(g, upIcon, x - upIcon.getWidth() / 2, y - upArrowOffset * 3, 0);
                Graphics.setAlpha(0xff000000);
            } else {
                showUpArrow = false;
                upArrowAlpha = 0xff;
                upArrowOffset = 0;
            }
        }

        if (isFrozen) {
            if (hitSprites[1] == null) {
                hitSprites[1] = new Sprite(owner2.resourceFile, (short) 7);
                hitSprites[1].setFrame(0);
            }
            hitSprites[1].paintClipped(g, x, y, false, null);
        }

        // In state 1 each side shows an effect while its nextWeaponIds entry is positive and
        // lockedSides is set. This requires unitStats for that side. The resource id is typeId +
        // 51, e.g. 3 gives 54.
        if (state == 1) {
            if (nextWeaponIds[0] > 0 && lockedSides[0]) {
                if (effectSprites[0] == null) {
                    effectSprites[0] = new Sprite(owner2.resourceFile, (short) (unitStats[0].typeId + 51));
                    effectSprites[0].setSequence(1);
                    effectSprites[0].setFrame(0);
                    effectSprites[0].setActive(true);
                }
                // A ranged effect is drawn without advancing, and is skipped when range[1] matches
                // a listed value. An unranged effect animates once, then clears lockedSides on the
                // last tick of its last frame.
                if (unitStats[0].hasRange) {
                    int range = unitStats[0].range[1];
                    int[] rangeValues = {40, 39, 30, 29, 20, 19, 10, 9, 5, 3, 1};
                    boolean found = false;
                    for (int i = 0; i < rangeValues.length; i++) {
                        if (rangeValues[i] == range) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        effectSprites[0].paintClipped(g, x, y, false, null);
                    }
                } else {
                    effectSprites[0].paintClipped(g, x, y, false, null);
                    effectSprites[0].advance(true);
                    if (effectSprites[0].isLastFrame() && effectSprites[0].getFrameTicksLeft() == 1) {
                        lockedSides[0] = false;
                    }
                }
            }

            if (nextWeaponIds[1] > 0 && lockedSides[1]) {
                if (effectSprites[1] == null) {
                    effectSprites[1] = new Sprite(owner2.resourceFile, (short) (unitStats[1].typeId + 51));
                    effectSprites[1].setSequence(1);
                    effectSprites[1].setFrame(0);
                    effectSprites[1].setActive(true);
                }
                // Side 1 has no range-value filter, so a ranged effect is always drawn.
                if (unitStats[1].hasRange) {
                    effectSprites[1].paintClipped(g, x, y, false, null);
                } else {
                    effectSprites[1].paintClipped(g, x, y, false, null);
                    effectSprites[1].advance(true);
                    if (effectSprites[1].isLastFrame() && effectSprites[1].getFrameTicksLeft() == 1) {
                        lockedSides[1] = false;
                    }
                }
            }
        }
    }

    /**
     * Releases every cached sprite and the arrow image. After this, hitSprites and effectSprites
     * are null, so painting any overlay again fails.
     */
    public final void attach() {
        if (hitSprites != null) {
            for (int i = 0; i < hitSprites.length; i++) {
                if (hitSprites[i] != null) {
                    hitSprites[i].release();
                    hitSprites[i] = null;
                }
            }
        }
        hitSprites = null;
        if (skillSprite != null) {
            if (skillSprite != null) {
                skillSprite.release();
                skillSprite = null;
            }
        }
        if (effectSprites != null) {
            for (int i = 0; i < effectSprites.length; i++) {
                if (effectSprites[i] != null) {
                    effectSprites[i].release();
                    effectSprites[i] = null;
                }
            }
        }
        effectSprites = null;
        if (upIcon != null) {
            upIcon.release();
            upIcon = null;
        }
        unitStats = null;
        active2 = false;
        System.gc();
    }
}
