package game.td.core.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp", shadows = ShadowScreenSurface.class)
public class BattleCameraTest {
    @Test
    public void aDragOnTheFieldTheMinimapAndTheSpeedButton() {
        GameScene battle = BattleHost.enter();
        assertEquals(400, battle.cameraOffset[0]);
        assertEquals(240, battle.cameraOffset[1]);
        GameHost.drag(600, 250, 500, 200); // the view follows the finger
        assertEquals(500, battle.cameraOffset[0]);
        assertEquals(290, battle.cameraOffset[1]);

        GameHost.tap(217, 437); // the map button shows the whole map (a quarter of its size)
        assertTrue(GameScene.minimapOpen && GameScene.paused);
        GameHost.drag(400, 240, 380, 230); // a drag in it moves the view four times as far
        assertEquals(420, battle.cameraOffset[0]);
        assertEquals(250, battle.cameraOffset[1]);
        GameHost.tap(217, 437);
        assertFalse(GameScene.minimapOpen);
        GameHost.tap(43, 43); // play on
        assertFalse(GameScene.paused);

        GameHost.tap(130, 437);
        assertEquals(2, battle.gameSpeed);
        GameHost.tap(130, 437);
        assertEquals(1, battle.gameSpeed);
    }
}
