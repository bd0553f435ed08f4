/*
 * Pausing the activity through its controller sets GameCanvas.paused and stops the music, and a
 * tap then leaves the carousel on entry 0. Resuming clears paused and restarts the music, and the
 * same tap then turns the carousel to entry 2.
 */
package game.td.core.free;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp", shadows = ShadowScreenSurface.class)
public class PauseTest {
    @Test
    public void pauseStopsTheGameAndMusicResumeRestartsThem() {
        GameHost.start();
        SoundManager music = MainMidlet.gameView.music;
        GameHost.controller.pause();
        assertTrue(GameCanvas.paused);
        assertFalse(music.musicPlayer.isPlaying());
        GameScreen menu = MainMidlet.gameView.screen;
        GameHost.tap(700, 280);
        assertTrue(menu.selectedTab == 0); // a paused game takes no input
        GameHost.controller.resume();
        // The game thread takes up the resume over time, so it gets 200 ms before paused and the
        // music are checked.
        GameHost.idle(200);
        assertFalse(GameCanvas.paused);
        assertTrue(music.musicPlayer.isPlaying());
        GameHost.tap(700, 280);
        assertTrue(menu.selectedTab == 2);
    }
}
