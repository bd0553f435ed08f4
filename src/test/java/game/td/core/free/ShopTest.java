/*
 * Buys in the shop through its confirm dialog: a first tap on a card selects it, and a second tap
 * asks with the price. No leaves gold and the hero as they were. Yes buys a hero, an armour item
 * that is then equipped, and a pack, each taken from the starting 10000 gold, with progress saved.
 * Too little gold gives a toast instead of a dialog, and back returns to the menu the shop was
 * opened from.
 */
package game.td.core.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import app.platform.SaveStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp", shadows = ShadowScreenSurface.class)
public class ShopTest {
    @Test
    public void secondTapAsksYesBuysHeroItemOrPackNoKeepsLackOfGoldToasts() {
        GameHost.start();
        GameHost.turn(100);
        GameHost.turn(100); // 8, 5 = shop
        GameHost.tap(400, 280);
        GameHost.arrive(15);
        SaveData ninja = (SaveData) GameCanvas.heroList.elementAt(4);
        GameHost.tap(235, 220); // selects the second hero
        assertNull(GameHost.dialog());
        GameHost.tap(235, 220);
        // The price in the title is the 1800 that takes gold from 10000 to 8200 below.
        assertEquals("Are you sure to buy this? 1800\u3002", shadowOf(GameHost.dialog()).getTitle().toString());
        GameHost.answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(10000, GameCanvas.gold);
        assertFalse(ninja.unlocked);
        GameHost.tap(235, 220);
        GameHost.answer(AlertDialog.BUTTON_POSITIVE);
        GameHost.frames(2); // the purchase runs on the game thread
        assertEquals(8200, GameCanvas.gold);
        assertTrue(ninja.unlocked);
        assertNotNull(SaveStore.read("Sengoku")); // saved

        GameHost.tap(345, 130); // armour, whose first item is chosen already
        GameHost.tap(125, 220);
        GameHost.answer(AlertDialog.BUTTON_POSITIVE);
        GameHost.frames(2); // the purchase runs on the game thread
        // Item 29 is the armour tab's preselected first item; buying it marks it owned and puts it
        // in equippedB.
        StageData cloth = (StageData) GameCanvas.allItems.elementAt(29);
        assertTrue(cloth.owned && GameCanvas.equippedB.contains(cloth));
        GameHost.tap(660, 130); // packs
        GameHost.tap(125, 220);
        GameHost.answer(AlertDialog.BUTTON_POSITIVE);
        GameHost.frames(2); // the purchase runs on the game thread
        assertEquals(1, GameCanvas.shopItem0Count);
        // The armour and the pack together cost 1600, leaving 6600.
        assertEquals(8200 - 600 - 1000, GameCanvas.gold);

        // 500 is below the 3000 the next card costs, so the purchase must be refused.
        GameCanvas.gold = 500;
        GameHost.tap(235, 220);
        GameHost.tap(235, 220); // double experience costs 3000
        // Idling lets the toast posted from the game thread show up.
        GameHost.idle(150);
        assertEquals("Lack of gold!", ShadowToast.getTextOfLatestToast());
        assertNull(GameHost.dialog());
        assertEquals(500, GameCanvas.gold);
        // The item stays unowned and gold stays at 500.
        assertFalse(GameCanvas.shopItem1Owned);
        GameHost.back(); // opened from the menu: back to the menu
        GameHost.arrive(3);
    }
}
