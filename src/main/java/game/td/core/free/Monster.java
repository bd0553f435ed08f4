/*
 * Soldier sprite carrying combat stats, upgrade state and skill data. paintClipped layers overlays
 * around the base frame: an aura sprite beneath it, then upgrade, rising up-arrow, stun and
 * per-side skill effects on top. Each overlay is built from scene's resources the first time it is
 * needed and cached in skillSprite, hitSprites, effectSprites or upIcon until detach releases it.
 * Public fields such as auraId, upgrading, showUpArrow, kind, skillIds and lockedSides decide
 * which layers appear.
 */
package game.td.core.free;

import af.anim.GameContext;
import af.anim.Sprite;
import app.platform.Bitmap2;
import app.platform.Graphics;
import app.props.Item;
import app.script.ScriptListener;
import app.script.ScriptPool;

/**
 * Soldier sprite. Only the three-argument constructor sets scene, and paintClipped dereferences it
 * for the badge, banner, frozen and weapon-effect overlays.
 */
public final class Monster extends Sprite implements ScriptListener {

    ScriptPool scripts;
    public short kind;
    public Unit delayedTarget;
    public boolean alive;
    public byte state;
    public byte attackShape;
    public int[] range;
    public int attack;
    public int baseAttack;
    public int attackBonus;
    public int attackPercent;
    public int attackDelay;
    public int baseDelay;
    public int delayReduction;
    public byte baseCrit;
    public byte crit;
    public byte debuffType;
    public int attackTimer;
    public boolean ready;
    public boolean upgrading;
    /**
     * Set true to start the rising up-arrow. paintClipped clears it when the animation ends.
     */
    public boolean showUpArrow;
    /**
     * Steps from 0 to 42, one step per paint. The arrow is drawn 3 pixels higher per step.
     */
    public int upArrowOffset;
    /**
     * Opacity of the arrow. It is 255 at rest and drops by 15 per paint once the offset passes 25.
     */
    public int upArrowAlpha;
    public boolean delayedHit;
    public byte debuffChance;
    public int experience;
    public int totalCost;
    public byte facing;
    public byte heroId;
    public byte level;
    public byte[] auras;
    public byte hitsFlying;
    public boolean hitPending;
    public byte auraRange;
    public byte projectileType;
    public int upgradeCost;
    public byte slot;
    public byte splashType;
    /**
     * One entry per side, indexes 0 and 1. For a hero, a positive entry allows that side's skill
     * effect to be drawn.
     */
    public byte[] skillIds;
    public boolean hasCharm;
    public boolean trainingMode;
    public int typeId;
    public byte[] equipmentIds;
    public int stunTimer;
    public byte upgradeId;
    /**
     * Aura sprite picked by auraId. It is drawn under the soldier and built on first use.
     */
    Sprite skillSprite;
    /**
     * Per-side switch for showing a skill effect. paintClipped turns it off when a play-once
     * effect ends.
     */
    boolean[] lockedSides;
    Bitmap2 upIcon;
    /**
     * While true, the stun overlay from hitSprites[1] is drawn over the soldier.
     */
    boolean stunned;
    int groundDamage;
    int airDamage;
    byte entryIndex;
    int growth;
    boolean isBlocked;
    boolean isAttacking;
    byte attackPhase;
    GameScene scene;
    /**
     * Row of data table 6 used for the aura. A value of 0 or less draws no aura.
     */
    public byte auraId;
    /**
     * Skill stats per side. paintClipped reads hasRange, range and typeId from the entry of each
     * active side.
     */
    UnitStats[] skills;
    /**
     * Cached skill effect sprite per side, using resource id typeId + 51.
     */
    Sprite[] effectSprites;
    /**
     * Seven slots. paintClipped uses index 0 for the upgrade overlay (resource 6) and index 1 for
     * the stun overlay (resource 7).
     */
    Sprite[] hitSprites;

    /**
     * Leaves scene null, so the overlays that need resources cannot be drawn on this instance.
     */
    public Monster(GameContext context, int frameIndex) {
        super(context, frameIndex);
        scripts = null;
        kind = 0;
        alive = false;
        state = 0;
        attackShape = 0;
        range = new int[2];
        attack = 0;
        baseAttack = 0;
        attackBonus = 0;
        attackPercent = 0;
        attackDelay = 0;
        baseDelay = 0;
        delayReduction = 0;
        baseCrit = 0;
        crit = 0;
        debuffType = 0;
        attackTimer = 0;
        ready = false;
        upgrading = false;
        showUpArrow = false;
        upArrowOffset = 0;
        // Starts fully opaque so the first up-arrow appears at full strength.
        upArrowAlpha = 0xff;
        delayedHit = false;
        debuffChance = 0;
        experience = 0;
        totalCost = 0;
        facing = 0;
        heroId = 0;
        level = 2;
        auras = new byte[9];
        hitsFlying = 0;
        hitPending = false;
        auraRange = 1;
        projectileType = 0;
        upgradeCost = 0;
        slot = 0;
        splashType = 0;
        skillIds = new byte[2];
        hasCharm = false;
        trainingMode = false;
        typeId = 0;
        equipmentIds = new byte[4];
        lockedSides = new boolean[2];
        stunTimer = 0;
        upgradeId = -1;
        stunned = false;
        groundDamage = 0;
        airDamage = 0;
        entryIndex = 0;
        growth = 0;
        isBlocked = false;
        isAttacking = false;
        attackPhase = 0;
        skills = new UnitStats[2];
        effectSprites = new Sprite[2];
        hitSprites = new Sprite[7];
    }

    /**
     * Same defaults as the other constructor, plus scene, which the overlay resources load from.
     */
    public Monster(GameContext context, short frameIndex, GameScene owner) {
        // Sets every field the same way as the two-argument constructor. A new field must be
        // initialised in both.
        super(context, frameIndex);
        scripts = null;
        kind = 0;
        alive = false;
        state = 0;
        attackShape = 0;
        range = new int[2];
        attack = 0;
        baseAttack = 0;
        attackBonus = 0;
        attackPercent = 0;
        attackDelay = 0;
        baseDelay = 0;
        delayReduction = 0;
        baseCrit = 0;
        crit = 0;
        debuffType = 0;
        attackTimer = 0;
        ready = false;
        upgrading = false;
        showUpArrow = false;
        upArrowOffset = 0;
        upArrowAlpha = 0xff;
        delayedHit = false;
        debuffChance = 0;
        experience = 0;
        totalCost = 0;
        facing = 0;
        heroId = 0;
        level = 2;
        auras = new byte[9];
        hitsFlying = 0;
        hitPending = false;
        auraRange = 1;
        projectileType = 0;
        upgradeCost = 0;
        slot = 0;
        splashType = 0;
        skillIds = new byte[2];
        hasCharm = false;
        trainingMode = false;
        typeId = 0;
        equipmentIds = new byte[4];
        lockedSides = new boolean[2];
        stunTimer = 0;
        upgradeId = -1;
        stunned = false;
        groundDamage = 0;
        airDamage = 0;
        entryIndex = 0;
        growth = 0;
        isBlocked = false;
        isAttacking = false;
        attackPhase = 0;
        skills = new UnitStats[2];
        effectSprites = new Sprite[2];
        hitSprites = new Sprite[7];
        this.scene = owner;
    }

    @Override
    public final void paintClipped(Graphics g, int x, int y, boolean flag, short[] a) {
        // The aura is drawn before super.paintClipped so the soldier's own frame covers it.
        if (auraId > 0) {
            if (skillSprite == null) {
                // Column 0 of the table row is the resource id, so a row holding 12 loads sprite
                // 12 from scene.resourceFile.
                Item item = scene.dataTable.getItem(6, auraId);
                skillSprite = new Sprite(scene.resourceFile, (short) item.getInt(0));
                skillSprite.setFrame(0);
            }
            skillSprite.paintClipped(g, x, y, false, null);
        }

        super.paintClipped(g, x, y, flag, a);
        // While upgrading is true, the upgrade overlay is drawn on top of the soldier on every
        // paint.
        if (upgrading) {
            if (hitSprites[0] == null) {
                hitSprites[0] = new Sprite(scene.resourceFile, (short) 6);
                hitSprites[0].setFrame(0);
            }
            hitSprites[0].paintClipped(g, x, y, false, null);
        }

        if (showUpArrow) {
            if (upIcon == null) {
                // Loaded once and released in detach().
                upIcon = Bitmap2.load("up");
            }
            // Each paint raises the offset by 1. Past offset 25, alpha drops 15 per paint, so over
            // offsets 26 to 42 it falls 17 * 15 = 255 and reaches 0 at offset 42. It is then set
            // to 1 and the offset is pinned at 42. The arrow climbs 3 pixels per step, up to 126
            // pixels above the anchor.
            if (upArrowOffset < 42) {
                upArrowOffset++;
                if (upArrowOffset > 25) {
                    upArrowAlpha -= 15;
                    if (upArrowAlpha <= 0) {
                        upArrowAlpha = 1;
                        upArrowOffset = 42;
                    }
                }
                // Only this draw uses the fading alpha. Opaque black is restored right after so
                // that later sprites are not faded.
                Graphics.setColor(upArrowAlpha << 24);
                Graphics.drawImage(g, upIcon, x - upIcon.getWidth() / 2, y - upArrowOffset * 3, 0);
                Graphics.setColor(0xff000000);
            } else {
                // Reached on the paint after the offset hits 42. The state resets so the next
                // showUpArrow starts again from the bottom at full opacity.
                showUpArrow = false;
                upArrowAlpha = 0xff;
                upArrowOffset = 0;
            }
        }

        if (stunned) {
            if (hitSprites[1] == null) {
                hitSprites[1] = new Sprite(scene.resourceFile, (short) 7);
                hitSprites[1].setFrame(0);
            }
            hitSprites[1].paintClipped(g, x, y, false, null);
        }

        // A hero (kind 1) on each side shows an effect while its skillIds entry is positive and
        // lockedSides is set. This requires skills for that side. The resource id is typeId +
        // 51, e.g. 3 gives 54.
        if (kind == 1) {
            if (skillIds[0] > 0 && lockedSides[0]) {
                if (effectSprites[0] == null) {
                    // Built once per side and kept until detach. It starts on sequence 1 at frame
                    // 0 and is set active.
                    effectSprites[0] = new Sprite(scene.resourceFile, (short) (skills[0].typeId + 51));
                    effectSprites[0].setSequence(1);
                    effectSprites[0].setFrame(0);
                    effectSprites[0].setActive(true);
                }
                // A ranged skill's effect is drawn without advancing its animation, and
                // lockedSides stays set. The effect is hidden when range[1] matches a listed
                // value, so range 40 hides it while 41 shows it.
                if (skills[0].hasRange) {
                    int range = skills[0].range[1];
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
                    // A non-ranged effect plays once. It advances on each paint, and on the last
                    // tick of its final frame it clears lockedSides[0], which stops it being
                    // drawn.
                    effectSprites[0].paintClipped(g, x, y, false, null);
                    effectSprites[0].advance(true);
                    if (effectSprites[0].isLastFrame() && effectSprites[0].getFrameTicksLeft() == 1) {
                        lockedSides[0] = false;
                    }
                }
            }

            if (skillIds[1] > 0 && lockedSides[1]) {
                if (effectSprites[1] == null) {
                    effectSprites[1] = new Sprite(scene.resourceFile, (short) (skills[1].typeId + 51));
                    effectSprites[1].setSequence(1);
                    effectSprites[1].setFrame(0);
                    effectSprites[1].setActive(true);
                }
                // Side 1 draws a ranged effect for every range value, with no list of skipped
                // ranges.
                if (skills[1].hasRange) {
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
     * Releases each cached overlay sprite and the up icon, nulls hitSprites, effectSprites and
     * skills, and marks the soldier dead. Afterwards, paintClipped must not run on a soldier that
     * is upgrading, stunned or showing a hero skill, because those paths index the nulled arrays.
     */
    public final void detach() {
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
            upIcon.dispose();
            upIcon = null;
        }
        skills = null;
        alive = false;
        // Only asks the runtime for a collection, which it may ignore.
        System.gc();
    }
}
