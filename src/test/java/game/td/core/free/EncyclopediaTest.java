package game.td.core.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured, so it wraps and scrolls by real line heights
@Config(qualifiers = "w800dp-h480dp", shadows = ShadowScreenSurface.class)
public class EncyclopediaTest {
    @Test
    public void tappedEntryShowsItsPictureAndScrollingTextFromTable0() {
        GameHost.start();
        GameHost.turn(700); // 2 = encyclopedia
        GameHost.tap(400, 280);
        GameHost.arrive(11);
        GameScreen book = MainMidlet.gameView.screen;
        GameHost.tap(675, 340); // the third row
        assertEquals(2, book.pageIndex);
        GameHost.waitFor(() -> book.textLines[0].startsWith("She shoots"), 2000);
        for (int i = 0; i < 6; i++) {
            GameHost.drag(675, 420, 675, 140); // scroll the list of 23 to its end
        }
        GameHost.waitFor(() -> book.mapY == 480 - 80 * 23, 3000);
        GameHost.tap(675, 400); // the last row
        assertEquals(22, book.pageIndex);
        GameHost.waitFor(() -> book.textLines[0].startsWith("The general"), 2000);
        assertEquals(22, book.iconSprite.getSequence()); // its picture
        int top = book.textScrollY;
        GameHost.drag(250, 420, 250, 300); // eight lines scroll up
        assertTrue(book.textScrollY < top);
        GameHost.drag(250, 300, 250, 440);
        assertEquals(top, book.textScrollY);
        GameHost.back();
        GameHost.arrive(3);
    }
}
