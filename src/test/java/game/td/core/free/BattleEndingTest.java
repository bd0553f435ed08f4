/*
 * Marks stage 14's waves as beaten, with hero 6 unlocked, and checks that Next opens story scene
 * 16 with battle id 16 before the skip corner leads to scene 12.
 */
package game.td.core.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp", shadows = ShadowScreenSurface.class)
public class BattleEndingTest {
    @Test
    public void winningTheLastStageShowsTheEndingThenStageSelect() {
        GameHost.start();
        ((SaveData) GameCanvas.heroList.elementAt(6)).unlocked = true; // bought: the second ending
        GameCanvas.level = 14; // the last stage, chosen on stage select
        GameCanvas.fadeToScene(5);
        BattleHost.settle(5);
        GameScene battle = BattleHost.battle();
        // With no fighting, the win comes from this flag alone; the wait covers the end banner.
        battle.wavesFinished = true; // its waves beaten
        GameHost.waitFor(() -> battle.bannerTimer > 65, 15000);
        assertTrue(GameScene.victory);
        GameHost.tap(600, 420); // Next
        BattleHost.settle(16);
        // The dialog carries id 16 here rather than a stage's own story.
        assertEquals(16, MainMidlet.gameView.dialog.battleId);
        GameHost.tap(730, 40);
        BattleHost.settle(12);
    }
}
