package game.td.core.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp", shadows = ShadowScreenSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void logosThenMenuWithMusicAndProgressFromTheTables() {
        long started = System.currentTimeMillis();
        GameHost.start();
        // logo_0 and logo_1 stand three seconds each before the menu opens
        assertTrue(System.currentTimeMillis() - started >= 6000);
        assertTrue(MainMidlet.gameView.music.musicPlayer.isPlaying());

        // no save file: 12 heroes from menu table 1 with only the first unlocked, 41 items from table 2
        assertFalse(GameCanvas.saveLoaded);
        assertEquals(12, GameCanvas.heroList.size());
        for (int i = 0; i < 12; i++) {
            assertEquals(i == 0, ((SaveData) GameCanvas.heroList.elementAt(i)).unlocked);
        }
        assertEquals(41, GameCanvas.allItems.size());
        StageData item = (StageData) GameCanvas.allItems.elementAt(40);
        assertEquals(40, item.slot);
        assertFalse(item.title.isEmpty());

        // repaint draws the current state: with the loop paused, a cleared screen gets the menu back
        GameCanvas.paused = true;
        GameHost.idle(200);
        ShadowScreenSurface.screen.eraseColor(0);
        MainMidlet.gameView.repaint();
        assertNotEquals(0, ShadowScreenSurface.screen.getPixel(10, 10));
    }
}
