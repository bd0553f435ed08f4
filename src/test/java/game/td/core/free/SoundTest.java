/*
 * Taps the speaker button at the menu's top right twice. The first tap clears musicOn, stops the
 * menu music player and disables effects, and the second tap turns all three back on.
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
public class SoundTest {
    @Test
    public void speakerButtonTurnsMusicAndEffectsOffAndOn() {
        GameHost.start();
        // The player is taken before tapping, so the same music object is checked both times.
        SoundManager music = MainMidlet.gameView.music;
        GameHost.tap(720, 40);
        assertFalse(GameCanvas.musicOn);
        assertFalse(music.musicPlayer.isPlaying());
        assertFalse(GameCanvas.audio.isEnabled);
        GameHost.tap(720, 40);
        assertTrue(GameCanvas.musicOn);
        assertTrue(music.musicPlayer.isPlaying());
        assertTrue(GameCanvas.audio.isEnabled);
    }
}
