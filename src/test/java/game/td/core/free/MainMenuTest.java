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
        Runnable next = () -> turn(menu, 700);
        Runnable prev = () -> turn(menu, 100);
        assertEquals(0, menu.selectedTab);
        next.run();
        assertEquals(2, menu.selectedTab); // entry 1 is skipped
        next.run();
        assertEquals(3, menu.selectedTab);
        prev.run();
        prev.run();
        assertEquals(0, menu.selectedTab);
        prev.run();
        assertEquals(8, menu.selectedTab); // wraps to the exit entry
        prev.run();
        assertEquals(5, menu.selectedTab); // 7 and 6 are skipped
    }

    /** Taps the arrow at x and waits for the carousel's animation, which holds further taps. */
    static void turn(GameScreen menu, int x) {
        GameHost.tap(x, 280);
        GameHost.waitFor(() -> !menu.transitioning, 5000);
    }
}
