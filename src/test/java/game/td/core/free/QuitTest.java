/*
 * Back on the main menu and the carousel's exit entry both ask "Quit the game?". No closes the
 * dialog, stays in scene 3, and leaves messagePending and quitRequested false. Yes makes the game
 * call System.exit with status 0. For that answer a SecurityManager is installed that records the
 * status and throws, so the test's JVM keeps running.
 */
package game.td.core.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.security.Permission;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp", shadows = ShadowScreenSurface.class)
public class QuitTest {
    @Test
    @SuppressWarnings("removal")
    public void backAndTheExitEntryAskFirstNoReturnsYesEndsTheGame() {
        GameHost.start();
        GameHost.back();
        assertEquals("Quit the game?", shadowOf(GameHost.dialog()).getTitle().toString());
        GameHost.answer(AlertDialog.BUTTON_NEGATIVE);
        assertNull(GameHost.dialog());
        assertFalse(MainMidlet.messagePending);
        // Gives the game thread time to act on the answer before the scene is checked.
        GameHost.idle(300);
        assertEquals(3, GameCanvas.currentScene);
        assertFalse(MainMidlet.quitRequested);

        GameHost.turn(100); // the carousel's last entry is exit
        GameHost.tap(400, 280);
        assertEquals("Quit the game?", shadowOf(GameHost.dialog()).getTitle().toString());
        AtomicInteger exitStatus = new AtomicInteger(-1);
        SecurityManager host = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check passes, so only exit is intercepted.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus.set(status); // the game thread ends here instead of the test's JVM
                throw new SecurityException("exit");
            }
        });
        try {
            GameHost.answer(AlertDialog.BUTTON_POSITIVE);
            GameHost.waitFor(() -> exitStatus.get() == 0, 5000);
        } finally {
            // The previous manager is put back even if the wait times out, so later tests run
            // under it again.
            System.setSecurityManager(host);
        }
    }
}
