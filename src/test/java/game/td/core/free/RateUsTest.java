/*
 * Drives the game from the menu into the shop and checks the rate-us strip at its top. Answering
 * later closes the dialog with no store launch and no reward, while answering yes pays 5000 gold
 * once, even when no app can open the store link. Later yes answers still open the store page but
 * pay nothing more. The test ends by reading the save file, whose last byte holds the once-flag.
 */
package game.td.core.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import app.platform.SaveStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp", shadows = ShadowScreenSurface.class)
public class RateUsTest {
    @Test
    public void laterClosesYesOpensTheStoreAndPays5000Once() {
        // The returned activity is the one whose started intents and application are read below.
        MainMidlet activity = GameHost.start();
        GameHost.turn(100);
        GameHost.turn(100); // 8, 5 = shop
        GameHost.tap(400, 280);
        GameHost.arrive(15);
        GameHost.tap(210, 30); // the rate-us strip
        assertTrue(shadowOf(GameHost.dialog()).getMessage().toString().startsWith("Do you like this game?"));
        GameHost.answer(AlertDialog.BUTTON_NEGATIVE); // later
        assertNull(GameHost.dialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Gold is still the 10000 every fresh start begins with.
        assertEquals(10000, GameCanvas.gold);
        // With checking on, Robolectric makes startActivity throw when no activity resolves the
        // intent, so the yes answer below must pay despite the failed launch.
        shadowOf(activity.getApplication()).checkActivities(true); // no app here opens the store link
        GameHost.tap(210, 30);
        GameHost.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(15000, GameCanvas.gold); // paid all the same
        // Checking off again lets the next launches go through and be read back as intents.
        shadowOf(activity.getApplication()).checkActivities(false);
        for (int i = 0; i < 2; i++) {
            GameHost.tap(210, 30);
            GameHost.answer(AlertDialog.BUTTON_POSITIVE);
            Intent store = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
            assertEquals(15000, GameCanvas.gold); // once only
        }
        // The payment saved progress, so the file under this name exists now.
        byte[] save = SaveStore.read("Sengoku");
        assertEquals(1, save[save.length - 1]); // the once-flag, written last
    }
}
