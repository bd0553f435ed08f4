/*
 * Projectile sprite drawn from animation resource 80 that also acts as a ScriptListener. Its
 * fields hold an aim angle, the firing Monster, the target Unit, the target position, a
 * two-component velocity and the distance travelled, and its drawing is plain Sprite drawing.
 */
package game.td.core.free;

import af.anim.GameContext;
import af.anim.Sprite;
import app.platform.Bitmap2;
import app.platform.Graphics;
import app.script.ScriptListener;

import android.graphics.Matrix;

public final class Bullet extends Sprite implements ScriptListener {
    int angle;
    boolean launched;
    Bitmap2 image;
    Graphics canvas;
    /**
     * shooter is a Monster (soldier sprite) and target is a Unit (enemy sprite).
     */
    Monster shooter;
    Unit target;
    int width;
    int height;
    Matrix matrix;
    int[] targetPos;
    byte quadrant;
    boolean alive;
    /**
     * Two float components, both zero until set.
     */
    float[] velocity;
    float distance;

    /**
     * Always uses resource 80. matrix starts as an identity Matrix and every counter starts at
     * zero.
     */
    public Bullet(GameContext context) {
        super(context, (short) 80);
        angle = 0;
        launched = false;
        image = null;
        canvas = null;
        width = 0;
        height = 0;
        matrix = new Matrix();
        targetPos = new int[2];
        quadrant = 0;
        alive = false;
        velocity = new float[]{
                0.0F, 0.0F
        };
        distance = 0.0F;
    }

    /**
     * Adds no behaviour of its own and passes every argument straight to Sprite.paintClipped.
     */
    @Override
    public final void paintClipped(Graphics g, int x, int y, boolean flag, short[] a) {
        super.paintClipped(g, x, y, flag, a);
    }
}
