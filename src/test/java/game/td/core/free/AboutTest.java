/*
 * Walks from the menu to the credits and back, leaving once by the top-left corner and once by the
 * back key.
 */
package game.td.core.free;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp", shadows = ShadowScreenSurface.class)
public class AboutTest {
    @Test
    public void creditsShowTheBackCornerAndBackReturn() {
        GameHost.start();
        GameHost.turn(700);
        GameHost.turn(700); // 2, 3 = about
        // The centre tap opens scene 8; both ways out return to menu scene 3.
        GameHost.tap(400, 280);
        GameHost.arrive(8);
        assertEquals("Publisher\uff1aExampleSoft", MainMidlet.gameView.screen.textLines[0]);
        GameHost.tap(50, 30); // the top-left back corner
        GameHost.arrive(3);
        GameHost.tap(400, 280);
        GameHost.arrive(8);
        GameHost.back();
        GameHost.arrive(3);
    }
}
