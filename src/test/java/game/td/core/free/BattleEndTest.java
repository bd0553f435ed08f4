/*
 * Plays stage 0 on Normal to a win at double speed, then reloads and checks what the save kept.
 * The path runs through scenes 12, 13, 16 and 5, and Next leads back to 12.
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
public class BattleEndTest {
    @Test
    public void aWonStageGivesStarsTheNextStageAHeroExperienceAndAHighScoreAllSaved() throws Exception {
        GameHost.start();
        GameCanvas.fadeToScene(12);
        BattleHost.settle(12);
        GameHost.tap(560, 180); // Normal
        GameHost.tap(745, 30); // on to the team
        BattleHost.settle(13);
        GameHost.tap(745, 30); // start: no help offer on Normal
        BattleHost.settle(16);
        GameHost.tap(730, 40); // skip the story
        BattleHost.settle(5);
        GameScene battle = BattleHost.battle();
        GameHost.tap(130, 437); // 2x; six Ashigaru take one HP each at most
        GameHost.waitFor(() -> GameScene.victory, 90000);
        // The banner must run past 65 ticks before the result shows; sequence 0 is the win banner.
        GameHost.waitFor(() -> battle.bannerTimer > 65, 10000);
        assertEquals(0, battle.endBanner.getSequence());
        assertTrue(GameScene.showResult);
        // Kept before leaving, since the stored score and the hero's experience are compared with
        // it after the reload.
        int score = battle.finalScore;
        assertTrue(score > 0);
        GameHost.tap(600, 420); // Next
        BattleHost.settle(12);
        // The assertions below come after GameHost.reload, so they test the saved values.
        GameHost.reload();
        assertEquals(2, GameCanvas.stageStates[0]); // stars for Normal
        assertEquals(1, GameCanvas.stageRecords[1]); // stage 1 open
        assertEquals(score, GameCanvas.stageScores[0]);
        // Winning unlocks hero 1; hero 0 gains twice the score as experience.
        assertTrue(((SaveData) GameCanvas.heroList.elementAt(1)).unlocked);
        assertEquals(score * 2, ((SaveData) GameCanvas.heroList.elementAt(0)).experience); // x2 on a win
    }
}
