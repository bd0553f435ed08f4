package game.td.core.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import app.platform.SaveStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the stats are read off the screen
@Config(qualifiers = "w800dp-h480dp", shadows = ShadowScreenSurface.class)
public class EquipmentTest {
    @Test
    public void dragItemsOnAndOffTheCardStatsFollowBrowseLeavingSaves() {
        GameHost.start();
        ((SaveData) GameCanvas.heroList.elementAt(2)).unlocked = true;
        for (int row : new int[] {2, 29}) { // a katana and a cloth armour, as the shop grants them
            StageData item = (StageData) GameCanvas.allItems.elementAt(row);
            item.owned = true;
            (row == 2 ? GameCanvas.equippedA : GameCanvas.equippedB).add(item);
        }
        GameScreen.selectedIndex = 0; // the team's first card was tapped
        GameCanvas.fadeToScene(14);
        GameHost.arrive(14);
        GameScreen screen = MainMidlet.gameView.screen;
        SaveData card = screen.currentCard;
        int[] attack = attackDigits();
        GameHost.drag(125, 415, 125, 250); // the katana onto the card
        assertEquals(2, card.itemIds[0]);
        assertEquals(0, GameCanvas.equippedA.size());
        assertFalse(java.util.Arrays.equals(attack, attackDigits())); // attack 30 + 12
        GameHost.drag(56, 248, 56, 415); // and off again
        assertEquals(-1, card.itemIds[0]);
        assertEquals(2, ((StageData) GameCanvas.equippedA.elementAt(0)).slot);
        assertArrayEquals(attack, attackDigits());
        GameHost.tap(318, 327); // the armour list
        GameHost.drag(125, 415, 189, 250);
        assertEquals(29, card.itemIds[1]);

        GameHost.tap(530, 105); // next unlocked card
        assertEquals(2, screen.currentCard.id);
        GameHost.tap(70, 105);
        assertSame(card, screen.currentCard);
        MainMidlet.activity.deleteFile("Sengoku");
        GameHost.back();
        GameHost.arrive(13);
        assertNotNull(SaveStore.read("Sengoku"));
    }

    /** The pixels of the attack value on the screen, read between frames. */
    private static int[] attackDigits() {
        int[] pixels = new int[80 * 30];
        GameHost.idle(100);
        GameCanvas.paused = true;
        GameHost.idle(150);
        ShadowScreenSurface.screen.getPixels(pixels, 0, 80, 650, 90, 80, 30);
        GameCanvas.paused = false;
        return pixels;
    }
}
