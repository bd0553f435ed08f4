/*
 * Turns the main menu's carousel with the arrows at x 700 (next) and x 100 (previous). The
 * selected tab passes over entries 1, 6 and 7, and stepping back from 0 wraps to the exit entry 8.
 */
package game.td.core.free;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp", shadows = ShadowScreenSurface.class)
public class MainMenuTest {
    @Test
    public void prevAndNextTurnTheCarouselPastTheSkippedEntries() {
        GameHost.start();
        GameScreen menu = MainMidlet.gameView.screen;
        assertEquals(0, menu.selectedTab);
        GameHost.turn(700);
        assertEquals(2, menu.selectedTab); // entry 1 is skipped
        GameHost.turn(700);
        assertEquals(3, menu.selectedTab);
        // Two steps back from 3 pass 2 and land on 0.
        GameHost.turn(100);
        GameHost.turn(100);
        assertEquals(0, menu.selectedTab);
        GameHost.turn(100);
        assertEquals(8, menu.selectedTab); // wraps to the exit entry
        GameHost.turn(100);
        assertEquals(5, menu.selectedTab); // 7 and 6 are skipped
    }
}
