/*
 * Walks the pause panel that both the menu button and Back open. Resume clears shopOpen and
 * paused. Help runs the in-battle help pages over the panel, which stays open when they close.
 * Restart, once confirmed, empties the field and puts gold back to 300. Give up, once confirmed,
 * settles in scene 12.
 */
package game.td.core.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp", shadows = ShadowScreenSurface.class)
public class BattlePauseTest {
    @Test
    public void resumeHelpRestartAndGiveUpFromThePausePanel() {
        GameScene battle = BattleHost.enter();
        // A soldier is built first, so the restart has something to clear.
        BattleHost.build(0, 14, 10);
        GameHost.tap(43, 437); // the menu button
        assertTrue(GameScene.shopOpen && GameScene.paused);
        GameHost.tap(400, 165); // resume
        assertFalse(GameScene.shopOpen || GameScene.paused);

        GameHost.back(); // Back opens it too
        assertTrue(GameScene.shopOpen);
        GameHost.tap(400, 285); // help: the in-battle help pages
        GameHost.waitFor(() -> battle.tutorialActive, 2000);
        // A leftward swipe turns to the second help page.
        GameHost.drag(600, 240, 300, 240);
        GameHost.waitFor(() -> battle.tutorialPage == 1, 3000);
        GameHost.tap(760, 440); // the Back corner closes them
        assertFalse(battle.tutorialActive);
        assertTrue(GameScene.shopOpen);

        GameHost.tap(400, 225); // restart
        assertEquals("Restart?", shadowOf(GameHost.dialog()).getTitle());
        GameHost.answer(AlertDialog.BUTTON_POSITIVE);
        // The restart completes over later frames, so its result is waited for rather than checked
        // at once.
        GameHost.waitFor(() -> battle.soldiers.size() == 0 && !GameScene.shopOpen, 3000);
        // Building cost 100, yet gold is back at the starting 300, not 200.
        assertEquals(300, battle.gold);
        assertFalse(GameScene.paused);

        GameHost.tap(43, 437);
        GameHost.tap(400, 345); // give up
        assertEquals("Give up?", shadowOf(GameHost.dialog()).getTitle());
        GameHost.answer(AlertDialog.BUTTON_POSITIVE);
        // Giving up ends in scene 12, the scene a lost battle also returns to.
        BattleHost.settle(12);
    }
}
