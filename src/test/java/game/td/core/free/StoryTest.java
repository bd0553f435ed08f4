/*
 * Fades into scene 16, where battle music replaces the menu music and a story dialog runs. Each of
 * two taps advances the dialog by one line once the portrait has slid in. The top-right corner
 * then skips the remaining lines to the loading screen and on to a battle.
 */
package game.td.core.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp", shadows = ShadowScreenSurface.class)
public class StoryTest {
    @Test
    public void battleMusicTapsAdvanceTheCornerSkipsIntoTheBattle() {
        GameHost.start();
        // Kept to prove that the music object is replaced, not just kept playing.
        SoundManager menuMusic = MainMidlet.gameView.music;
        GameCanvas.fadeToScene(16);
        BattleHost.settle(16);
        assertTrue(MainMidlet.gameView.music != menuMusic && MainMidlet.gameView.music.musicPlayer.isPlaying());
        BattleDialog story = MainMidlet.gameView.dialog;
        for (int line = 1; line <= 2; line++) {
            // Each wait gives the slide up to 3000 ms to bring offsetX to 0 before the tap.
            GameHost.waitFor(() -> story.offsetX == 0, 3000); // the portrait has slid in
            GameHost.tap(400, 300);
            assertEquals(line, story.lineIndex);
        }
        GameHost.tap(730, 40); // the top-right corner skips the rest
        // The first loading tile being set marks the loading screen.
        GameHost.waitFor(() -> MainMidlet.gameView.loadingTiles[0] != null, 5000); // the loading screen
        BattleHost.settle(5);
        // A HUD sprite on the battle shows that the battle screen was built after loading.
        assertNotNull(BattleHost.battle().hudSprite);
    }
}
