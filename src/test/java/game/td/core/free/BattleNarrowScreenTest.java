package game.td.core.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h480dp", shadows = ShadowScreenSurface.class)
public class BattleNarrowScreenTest {
    @Test
    public void tilesScaleOnceAndTheRangePreviewKeepsToItsRange() {
        GameScene battle = BattleHost.enter();
        assertEquals(32, GameScene.tileWidth); // 40 * 640 / 800
        assertEquals(40, GameScene.tileHeight);
        GameHost.drag(310, 416, 300, 200); // the second card (Spear1: a cross, two tiles out) onto the field
        // 32 by 40 tiles: a 192x240 preview centred at (96, 120); the vertical strip reaches 20 + 64 px below it
        Bitmap preview = battle.rangeBitmap.getBitmap();
        assertNotEquals(0, preview.getPixel(96, 200));
        assertEquals(0, preview.getPixel(96, 212));

        GameCanvas.fadeToScene(3);
        BattleHost.settle(3);
        GameCanvas.fadeToScene(5);
        BattleHost.settle(5);
        assertEquals(32, GameScene.tileWidth);
    }
}
