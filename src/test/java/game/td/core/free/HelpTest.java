package game.td.core.free;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp", shadows = ShadowScreenSurface.class)
public class HelpTest {
    @Test
    public void swipesAndTiltTurnTheSevenPagesTheCornerAndBackReturn() {
        GameHost.start();
        for (int i = 0; i < 3; i++) {
            GameHost.turn(100); // 8, 5, 4 = help
        }
        GameHost.tap(400, 280);
        GameHost.arrive(6);
        GameScreen help = MainMidlet.gameView.screen;
        GameHost.drag(600, 240, 200, 240); // swipe left: next page
        GameHost.waitFor(() -> help.pageNumber == 1 && !help.closingMenu, 3000);
        for (int page = 2; page <= 6; page++) {
            final int next = page;
            GameHost.tilt(5); // tilted one way: next page
            GameHost.waitFor(() -> help.pageNumber == next && !help.closingMenu, 3000);
        }
        GameHost.tilt(5);
        GameHost.idle(1000);
        assertEquals(6, help.pageNumber); // the seventh page is the last
        GameHost.tilt(-5); // the other way: previous page
        GameHost.waitFor(() -> help.pageNumber == 5 && !help.openingMenu, 3000);
        GameHost.tilt(0);
        GameHost.drag(200, 240, 600, 240); // swipe right: previous page
        GameHost.waitFor(() -> help.pageNumber == 4 && !help.openingMenu, 3000);

        GameHost.tap(770, 450); // the bottom-right corner
        GameHost.arrive(3);
        GameHost.tap(400, 280); // the menu kept the help entry
        GameHost.arrive(6);
        GameHost.back();
        GameHost.arrive(3);
    }
}
