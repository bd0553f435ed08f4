/*
 * Plays the first stage to a loss: with the base at 1 HP, the first enemy to reach it sets
 * defeatFlag and brings up the end banner. A tap past the banner settles in scene 12, leaving the
 * first stage's stars and the second hero's lock as they were.
 */
package game.td.core.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp", shadows = ShadowScreenSurface.class)
public class BattleLossTest {
    @Test
    public void anEnemyTakingTheLastHpLosesAndNextGoesBackWithNothingWon() {
        GameScene battle = BattleHost.enter();
        // Kept so the check after the loss can compare against it.
        byte stars = GameCanvas.stageStates[0];
        battle.baseHp = 1; // one enemy at the base is enough
        // The same spot BattleTest taps for 2x speed, so the enemy arrives sooner.
        GameHost.tap(130, 437);
        GameHost.waitFor(() -> battle.defeatFlag, 60000);
        GameHost.waitFor(() -> battle.bannerTimer > 65, 10000);
        // Sequence 1 of the end banner is the frame the loss shows.
        assertEquals(1, battle.endBanner.getSequence());
        GameHost.tap(600, 420);
        BattleHost.settle(12);
        assertEquals(stars, GameCanvas.stageStates[0]);
        assertFalse(((SaveData) GameCanvas.heroList.elementAt(1)).unlocked);
    }
}
