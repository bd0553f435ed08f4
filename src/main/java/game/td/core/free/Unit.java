package game.td.core.free;

import af.anim.GameContext;
import af.anim.Sprite;
import app.platform.Graphics;
import app.props.Item;

/**
 * Sprite for a placed unit. It holds combat stats, status tick counters and overlay sprites that
 * are created on first paint.
 */
public final class Unit extends Sprite {

    public int attack;
    public short[][] skillCooldowns;
    public boolean shieldActive;
    public int defense;
    public boolean showHealthBar;
    public int score;
    public Sprite[] subSprites;
    public byte burnTicks;
    public byte slowTicks;
    public byte tierCode;
    public byte armorCode;
    public byte[] effectIds;
    public int[] damageList;
    public int[] costList;
    public int[] stepList;
    public boolean isBoss = false;
    public byte killCount = 0;
    public int bonusGold;
    public boolean isDying = false;
    public byte spawnType = 0;
    public byte lifeTicks = 0;
    public boolean isVisible = false;
    public boolean isFlying = false;
    public int fadeAlpha;
    public byte fadeStep = 0;
    public boolean isFading = false;
    public boolean isAlive = false;
    public int moveX = 0;
    public int moveY = 0;
    public byte[] buffData;
    public byte badgeId;
    public boolean trailCount;
    public int hitCount;
    GameScene owner;
    public short mode;
    public byte facing;
    public int hp;
    public int maxHp;
    public int speed;
    public int gold;
    public int range;
    public boolean skillsChanged;
    public byte poisonTicks;
    public byte stunTicks;
    public byte freezeTicks;
    public byte curseTicks;
    public byte rageTicks;
    public byte healTicks;
    public byte shockTicks;
    public byte bleedTicks;
    public byte targetIndex;
    public Sprite skillSprite;// 兵种图标精灵
    public byte phase = 0;

    /**
     * Draw order is badge, then body with fade alpha, then health bar, then skill icons, so later
     * layers sit on top.
     */
    @Override
    public final void paintClipped(Graphics graphics, int posX, int posY, boolean flag, short[] clipArray) {
        // 绘制兵种图标
        if (badgeId > 0) {
            // Created once from data table 6, row badgeId, where column 0 is the resource id. It
            // is kept until attach().
            if (skillSprite == null) {
                Item unitItem = owner.dataTable.getItem(6, badgeId);
                skillSprite = new Sprite(owner.resourceFile, (short) unitItem.getInt(0));
                skillSprite.setFrame(0);
            }
            skillSprite.paintClipped(graphics, posX, posY, false, null);
        }

        // 绘制渐现渐隐效果
        if (isVisible) {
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
            // The alpha value goes into the top byte, e.g. 153 << 24 = 0x99000000. It is reset to
            // opaque straight after so later drawing is not tinted.
            Graphics.setAlpha(fadeAlpha << 24);
            super.paintClipped(graphics, posX, posY, flag, clipArray);
            Graphics.setAlpha(0xff000000);
        } else {
            if (!isFlying) {
                fadeStep++;
                if (fadeAlpha <= 255 && fadeStep >= 3) {
                    fadeAlpha += 51;
                    fadeStep = 0;
                } else if (fadeAlpha >= 255) {
                    fadeAlpha = 255;
                    isFlying = true;
                }
            }
            Graphics.setAlpha(fadeAlpha << 24);
            super.paintClipped(graphics, posX, posY, flag, clipArray);
            Graphics.setAlpha(0xff000000);
        }

        // 绘制血条（根据分辨率）
        if (GameCanvas.canvasWidth == 480 && GameCanvas.canvasHeight == 320) {
            if (hp != maxHp && showHealthBar) {
                Graphics.fillRect(graphics, posX - 10, posY - 20, 20, 4, 0xff0000ff);
                Graphics.fillRect(graphics, posX - 9, posY - 19, 19, 2, 0xff000000);
                Graphics.fillRect(graphics, posX - 9, posY - 19, hp * 19 / maxHp, 2, 0xffff0000);
            }
        } else if (hp != maxHp && showHealthBar) {
            Graphics.fillRect(graphics, posX - 20, posY - 60, 40, 6, 0xff0000ff);
            Graphics.fillRect(graphics, posX - 19, posY - 59, 38, 4, 0xff000000);
            Graphics.fillRect(graphics, posX - 19, posY - 59, hp * 38 / maxHp, 4, 0xffff0000);
        }

        // 绘制技能
        for (int i = 0; i < skillCooldowns.length; i++) {
            if (skillCooldowns[i][0] != 0) {
                if (subSprites[i] == null) {
                    // Fixed mapping from skill slot to resource id. Slots above 8 keep 0.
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

                // 第 8 项仅在护盾未激活时绘制
                if (i == 8 && !shieldActive) {
                    subSprites[i].paintClipped(graphics, posX, posY, false, null);
                } else if (i < 8) {
                    subSprites[i].paintClipped(graphics, posX, posY, false, null);
                }
            }
        }
    }

    /**
     * skillIndex is 1-based, from 1 to 12. For example 3 stores the value 3 in slot 2. Unlocking
     * again while the icon exists restarts its animation at frame 0.
     */
    public final void unlockSkill(int skillIndex) {
        if (skillCooldowns[skillIndex - 1][0] == 0) {
            skillCooldowns[skillIndex - 1][0] = (short) skillIndex;
            skillsChanged = true;
        } else if (skillCooldowns[skillIndex - 1][0] == skillIndex && subSprites[skillIndex - 1] != null) {
            subSprites[skillIndex - 1].setFrame(0);
        }
    }

    /**
     * Releases the cached sprites and nulls the arrays. paintClipped must not run afterwards,
     * because skillCooldowns is null.
     */
    public final void attach() {
        for (int index = 0; index < skillCooldowns.length; index++) {
            if (subSprites[index] != null) {
                subSprites[index].release();
                subSprites[index] = null;
            }
        }
        subSprites = null;
        skillCooldowns = null;

        if (skillSprite != null) {
            skillSprite.release();
            skillSprite = null;
        }

        showHealthBar = false;
        System.gc();
    }

    public int level = 1;

    /**
     * Constructor for the Unit (塔) class
     *
     * @param context The game context
     * @param frameId The frame ID
     * @param owner   The parent game scene
     */
    public Unit(GameContext context, short frameId, GameScene owner) {
        super(context, frameId);
        mode = 0;
        phase = 0;
        facing = 1;
        hitCount = 0;
        hp = 0;
        attack = 0;
        defense = 0;
        maxHp = 0;
        speed = 0;
        gold = 0;
        range = 0;
        skillsChanged = false;
        // 12 skill slots of two shorts each. subSprites is sized from this length, and
        // paintClipped and attach index both arrays together.
        skillCooldowns = new short[12][2];
        shieldActive = false;
        showHealthBar = false;
        timer = 0;
        burnTicks = 0;
        slowTicks = 0;
        poisonTicks = 0;
        stunTicks = 0;
        freezeTicks = 0;
        curseTicks = 0;
        rageTicks = 0;
        healTicks = 0;
        shockTicks = 0;
        bleedTicks = 0;
        targetIndex = 0;
        tierCode = 0;
        armorCode = 0;
        effectIds = new byte[4];
        damageList = new int[2];
        costList = new int[2];
        stepList = new int[2];
        score = 0;
        isBoss = false;
        killCount = 0;
        bonusGold = 0;
        isDying = false;
        spawnType = 0;
        lifeTicks = 0;
        isVisible = false;
        isFlying = false;
        // Starts fully opaque, so the first fade runs downward only when isVisible is set.
        fadeAlpha = 0xff;
        fadeStep = 0;
        isFading = false;
        isAlive = false;
        moveX = 0;
        moveY = 0;
        buffData = new byte[2];
        trailCount = false;
        subSprites = new Sprite[skillCooldowns.length];
        this.owner = owner;
    }

    public int timer;
}
