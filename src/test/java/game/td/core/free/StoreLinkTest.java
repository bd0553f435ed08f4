/*
 * Checks that the bottom-right corner of the menu and of the shop each start a view intent for the
 * store page, and that the shop's corner pays no gold. When no app can handle the link, the tap
 * still leaves the game running.
 */
package game.td.core.free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp", shadows = ShadowScreenSurface.class)
public class StoreLinkTest {
    @Test
    public void bottomRightCornersOfMenuAndShopOpenTheStorePage() {
        MainMidlet activity = GameHost.start();
        // The menu's corner, before leaving for the shop.
        GameHost.tap(720, 450);
        assertStorePage(shadowOf(activity).getNextStartedActivity());
        GameHost.turn(100);
        GameHost.turn(100);
        GameHost.tap(400, 280);
        GameHost.arrive(15);
        GameHost.tap(720, 450);
        assertStorePage(shadowOf(activity).getNextStartedActivity());
        // The shop's corner pays nothing, unlike the rate-us strip.
        assertEquals(10000, GameCanvas.gold); // no reward
        shadowOf(activity.getApplication()).checkActivities(true); // no app here opens the store link
        GameHost.tap(720, 450);
        GameHost.frames(2); // the game plays on
    }

    /**
     * Both corners must give the same action and the same fixed store link.
     */
    private static void assertStorePage(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.example.defense", intent.getDataString());
    }
}
