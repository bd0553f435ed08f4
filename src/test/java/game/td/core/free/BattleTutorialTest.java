/*
 * With Yes at the help question, the first stage opens in tutorial mode. Six taps step through the
 * HUD into tutorialStage 1. Building, selecting and upgrading a soldier each raise tutorialStep by
 * one. A last tap ends the tutorial, gold is back at 300, and enemies begin to spawn.
 */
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
public class BattleTutorialTest {
    @Test
    public void yesRunsTheTutorialStepsThenTheStagePlays() {
        GameHost.start();
        GameScene battle = BattleHost.throughTeam(true);
        assertTrue(GameScene.tutorialMode);
        for (int i = 0; i < 6; i++) {
            GameHost.tap(400, 240); // the HUD explained, one control a tap
        }
        assertEquals(1, battle.tutorialStage);
        BattleHost.build(0, 14, 10); // build with the first button
        assertEquals(1, battle.tutorialStep);
        GameHost.tap(BattleHost.x(14), BattleHost.y(10)); // select it
        assertEquals(2, battle.tutorialStep);
        GameHost.tap(BattleHost.x(14) + 45, BattleHost.y(10)); // upgrade it
        assertEquals(3, battle.tutorialStep);
        GameHost.tap(400, 240);
        assertFalse(GameScene.tutorialMode);
        // The tutorial's build and upgrade spent gold, yet play starts again from the starting
        // 300.
        assertEquals(300, battle.gold); // a fresh start
        // Spawning only begins after the tutorial, so a spawn shows the stage is really playing.
        GameHost.waitFor(() -> battle.spawnCount > 0, 15000); // and the waves come
    }
}
