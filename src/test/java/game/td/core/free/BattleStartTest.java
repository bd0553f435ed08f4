/*
 * Goes from the team screen, scene 13, toward the first stage on Easy. The start corner asks
 * whether teaching help is wanted. No settles in scene 16 with tutorial mode off and the dialog's
 * battleId at stage 0.
 */
package game.td.core.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
public class BattleStartTest {
    @Test
    public void teamCornerOffersHelpOnTheFirstStageAndNoGoesToTheStory() {
        GameHost.start();
        GameCanvas.fadeToScene(13);
        BattleHost.settle(13);
        GameHost.tap(745, 30); // the team's start corner, stage 0 on Easy
        // The dialog is posted to the main looper by the game thread, so it is waited for before
        // its title is read.
        GameHost.waitFor(() -> GameHost.dialog() != null, 5000);
        assertEquals("Need teaching help?", shadowOf(GameHost.dialog()).getTitle());
        GameHost.answer(AlertDialog.BUTTON_NEGATIVE);
        BattleHost.settle(16);
        assertFalse(GameScene.tutorialMode);
        assertEquals(0, MainMidlet.gameView.dialog.battleId);
    }
}
