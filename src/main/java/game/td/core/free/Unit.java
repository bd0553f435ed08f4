/*
 * Enemy sprite whose paintClipped draws, in order: a badge sprite, the body with an alpha fade
 * driven by phased, a health bar scaled to the screen, and one overlay per active status slot.
 * showEffect fills the status slots. Their overlay sprites are created lazily from owner's
 * resource file, and detach releases them. Movement, reward and armour fields are only initialised
 * here.
 */
package game.td.core.free;

import af.anim.GameContext;
import af.anim.Sprite;
import app.platform.Graphics;
import app.props.Item;

/**
 * Sprite for an enemy. It holds combat stats, status tick counters and overlay sprites that
 * are created on first paint.
 */
public final class Unit extends Sprite {

    public int baseDamage;
    /**
     * Entry [i][0] holds the 1-based skill number i + 1 once showEffect has filled slot i, and 0
     * while the slot is empty.
     */
    public short[][] statuses;
    public boolean targetable;
    public int baseHealth;
    /**
     * Cleared by detach. The health bar is drawn only while this is true.
     */
    public boolean alive;
    public int scoreReward;
    public Sprite[] subSprites;
    public byte auraDodge;
    public byte dodge;
    public byte rank;
    public byte heavyArmor;
    public byte[] auraIds;
    public int[] position;
    public int[] lastWaypoint;
    public int[] nextWaypoint;
    public boolean abilityReady = false;
    public byte lightArmor = 0;
    public int initialHealth;
    public boolean debuffImmune = false;
    public byte flying = 0;
    public byte moveTicks = 0;
    public boolean phased = false;
    /**
     * Marks the current fade as finished. Once true, fadeAlpha stops changing until something sets
     * it back to false.
     */
    public boolean isFlying = false;
    /**
     * Body opacity, changed in steps of 51 and held at 51 as the low end of a fade-out.
     */
    public int fadeAlpha;
    /**
     * Counts paints since the last fade step and returns to 0 after each step.
     */
    public byte fadeStep = 0;
    public boolean frozen = false;
    public boolean transformed = false;
    public int moveRemainder = 0;
    public int distance = 0;
    public short[] abilityState;
    /**
     * Row of data table 6 for the badge sprite. A value of 0 or less draws no badge.
     */
    public byte badgeId;
    public boolean trailCount;
    public int health;
    /**
     * Supplies dataTable and resourceFile for every overlay built in paintClipped, so it must not
     * be null.
     */
    GameScene owner;
    public short typeId;
    public byte lastDirection;
    /**
     * Health value the bar displays. The bar is hidden whenever this equals maxHp.
     */
    public int shownHealth;
    public int maxHp;
    public int speed;
    public int goldReward;
    public int pathIndex;
    public boolean statusActive;
    public byte moveType;
    public byte moveDirection;
    public byte abilityChance;
    public byte parry;
    public byte rageTicks;
    public byte healTicks;
    public byte shockTicks;
    public byte bleedTicks;
    public byte targetIndex;
    public Sprite skillSprite;// 兵种图标精灵
    public byte phase = 0;

    @Override
    public final void paintClipped(Graphics graphics, int posX, int posY, boolean flag, short[] clipArray) {
        // 绘制兵种图标
        if (badgeId > 0) {
            // Created once from data table 6, row badgeId, where column 0 is the resource id. It
            // is kept until detach().
            if (skillSprite == null) {
                Item unitItem = owner.dataTable.getItem(6, badgeId);
                skillSprite = new Sprite(owner.resourceFile, (short) unitItem.getInt(0));
                skillSprite.setFrame(0);
            }
            skillSprite.paintClipped(graphics, posX, posY, false, null);
        }

        // 绘制渐现渐隐效果
        if (phased) {
            // fadeStep counts paints, so alpha moves by 51 every third paint. From 255 it takes
            // four steps (204, 153, 102, 51) over 12 paints, and the paint after that sets
            // isFlying.
            if (!isFlying) {
                fadeStep++;
                if (fadeAlpha > 51 && fadeStep >= 3) {
                    fadeAlpha -= 51;
                    fadeStep = 0;
                } else if (fadeAlpha <= 51) {
                    fadeAlpha = 51;
                    isFlying = true;
                }
            }
            // The fade alpha is placed in the top byte of the shared colour only for the body
            // draw, then opaque black is restored.
            Graphics.setColor(fadeAlpha << 24);
            super.paintClipped(graphics, posX, posY, flag, clipArray);
            Graphics.setColor(0xff000000);
        } else {
            if (!isFlying) {
                fadeStep++;
                // The fade-in mirrors the fade-out, raising alpha by 51 every third paint.
                if (fadeAlpha <= 255 && fadeStep >= 3) {
                    fadeAlpha += 51;
                    fadeStep = 0;
                } else if (fadeAlpha >= 255) {
                    fadeAlpha = 255;
                    isFlying = true;
                }
            }
            Graphics.setColor(fadeAlpha << 24);
            super.paintClipped(graphics, posX, posY, flag, clipArray);
            Graphics.setColor(0xff000000);
        }

        // 绘制血条（根据分辨率）
        if (GameCanvas.screenWidth == 480 && GameCanvas.screenHeight == 320) {
            if (shownHealth != maxHp && alive) {
                Graphics.fillRect(graphics, posX - 10, posY - 20, 20, 4, 0xff0000ff);
                Graphics.fillRect(graphics, posX - 9, posY - 19, 19, 2, 0xff000000);
                Graphics.fillRect(graphics, posX - 9, posY - 19, shownHealth * 19 / maxHp, 2, 0xffff0000);
            }
        } else if (shownHealth != maxHp && alive) {
            Graphics.fillRect(graphics, posX - 20, posY - 60, 40, 6, 0xff0000ff);
            Graphics.fillRect(graphics, posX - 19, posY - 59, 38, 4, 0xff000000);
            Graphics.fillRect(graphics, posX - 19, posY - 59, shownHealth * 38 / maxHp, 4, 0xffff0000);
        }

        // 绘制技能
        for (int i = 0; i < statuses.length; i++) {
            if (statuses[i][0] != 0) {
                if (subSprites[i] == null) {
                    int frameIndex = 0;
                    switch (i) {
                        case 0:
                            frameIndex = 3;
                            break;
                        case 1:
                            frameIndex = 4;
                            break;
                        case 2:
                            frameIndex = 5;
                            break;
                        case 3:
                            frameIndex = 2;
                            break;
                        case 4:
                            frameIndex = 7;
                            break;
                        case 5:
                            frameIndex = 1;
                            break;
                        case 6:
                            frameIndex = 12;
                            break;
                        case 7:
                            frameIndex = 13;
                            break;
                        case 8:
                            frameIndex = 0;
                            break;
                    }
                    subSprites[i] = new Sprite(owner.resourceFile, (short) frameIndex);
                    subSprites[i].setFrame(0);
                }

                // Slot 8 is drawn only while the enemy is not targetable.
                if (i == 8 && !targetable) {
                    subSprites[i].paintClipped(graphics, posX, posY, false, null);
                } else if (i < 8) {
                    subSprites[i].paintClipped(graphics, posX, posY, false, null);
                }
            }
        }
    }

    /**
     * skillIndex is 1-based, from 1 to 12, and any value outside that range throws
     * ArrayIndexOutOfBoundsException. An empty slot is filled and statusActive is set. If the slot
     * already holds this skill, its overlay restarts at frame 0. For example, showEffect(4) stores
     * 4 in statuses[3][0], and the next paint draws resource 2.
     */
    public final void showEffect(int skillIndex) {
        if (statuses[skillIndex - 1][0] == 0) {
            statuses[skillIndex - 1][0] = (short) skillIndex;
            statusActive = true;
        } else if (statuses[skillIndex - 1][0] == skillIndex && subSprites[skillIndex - 1] != null) {
            subSprites[skillIndex - 1].setFrame(0);
        }
    }

    /**
     * Releases the cached sprites and nulls the arrays. paintClipped must not run afterwards,
     * because statuses is null.
     */
    public final void detach() {
        for (int index = 0; index < statuses.length; index++) {
            if (subSprites[index] != null) {
                subSprites[index].release();
                subSprites[index] = null;
            }
        }
        subSprites = null;
        statuses = null;

        if (skillSprite != null) {
            skillSprite.release();
            skillSprite = null;
        }

        alive = false;
        System.gc();
    }

    public int level = 1;

    /**
     * Constructor for the Unit (enemy) class
     *
     * @param context The game context
     * @param frameId The frame ID
     * @param owner   The parent game scene
     */
    public Unit(GameContext context, short frameId, GameScene owner) {
        // owner must not be null, because paintClipped reads its dataTable and resourceFile.
        super(context, frameId);
        typeId = 0;
        phase = 0;
        lastDirection = 1;
        health = 0;
        shownHealth = 0;
        baseDamage = 0;
        baseHealth = 0;
        maxHp = 0;
        speed = 0;
        goldReward = 0;
        pathIndex = 0;
        statusActive = false;
        // 12 skill slots of two shorts each. subSprites is sized from this length, and
        // paintClipped and detach index both arrays together.
        statuses = new short[12][2];
        targetable = false;
        alive = false;
        baseSpeed = 0;
        auraDodge = 0;
        dodge = 0;
        moveType = 0;
        moveDirection = 0;
        abilityChance = 0;
        parry = 0;
        rageTicks = 0;
        healTicks = 0;
        shockTicks = 0;
        bleedTicks = 0;
        targetIndex = 0;
        rank = 0;
        heavyArmor = 0;
        auraIds = new byte[4];
        position = new int[2];
        lastWaypoint = new int[2];
        nextWaypoint = new int[2];
        scoreReward = 0;
        abilityReady = false;
        lightArmor = 0;
        initialHealth = 0;
        debuffImmune = false;
        flying = 0;
        moveTicks = 0;
        phased = false;
        isFlying = false;
        // Starts fully opaque, so the first fade runs downward only when phased is set.
        fadeAlpha = 0xff;
        fadeStep = 0;
        frozen = false;
        transformed = false;
        moveRemainder = 0;
        distance = 0;
        abilityState = new short[2];
        trailCount = false;
        subSprites = new Sprite[statuses.length];
        this.owner = owner;
    }

    public int baseSpeed;
    public int waypointIndex;
}
