package game.td.core.free;

import af.anim.GameContext;
import af.anim.Sprite;
import app.platform.Bitmap2;
import app.platform.Graphics;
import app.script.ScriptListener;

import android.graphics.Matrix;

/**
 * Projectile sprite on a fixed resource. Painting delegates unchanged to Sprite.
 */
public final class Bullet extends Sprite implements ScriptListener {
    int waitTicks;
    boolean isFired;
    Bitmap2 spriteImage;
    Graphics canvasFrame;
    Monster targetMonster;
    Unit parentUnit;
    int startX;
    int startY;
    Matrix transform;
    int[] offsets;
    byte phase;
    boolean hasHit;
    float[] angles;
    float angleStep;

    /**
     * Always uses resource 80. transform starts as an identity Matrix and every counter starts at
     * zero.
     */
    public Bullet(GameContext context) {
        super(context, (short) 80);
        waitTicks = 0;
        isFired = false;
        spriteImage = null;
        canvasFrame = null;
        startX = 0;
        startY = 0;
        transform = new Matrix();
        offsets = new int[2];
        phase = 0;
        hasHit = false;
        angles = new float[]{
                0.0F, 0.0F
        };
        angleStep = 0.0F;
    }

    @Override
    public final void paintClipped(Graphics g, int x, int y, boolean flag, short[] a) {
        super.paintClipped(g, x, y, flag, a);
    }
}
