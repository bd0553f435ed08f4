package game.td.core.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp", shadows = ShadowScreenSurface.class)
public class TeamTest {
    @Test
    public void dragCardIntoAndOutOfDeckTapOpensEquipmentCornerOpensShopBackKeepsDeck() {
        GameHost.start();
        SaveData spearman = (SaveData) GameCanvas.heroList.elementAt(1);
        spearman.unlocked = true; // as winning the first stage does
        GameHost.tap(400, 280);
        GameHost.arrive(12);
        GameHost.tap(745, 30);
        GameHost.arrive(13);
        GameScreen team = MainMidlet.gameView.screen;
        assertArrayEquals(new byte[] {0, -1, -1, -1, -1}, team.slotOccupants);
        GameHost.drag(268, 340, 268, 180); // the second card of the row up into the deck
        assertArrayEquals(new byte[] {0, 1, -1, -1, -1}, team.slotOccupants);

        GameHost.tap(273, 180); // tap it in deck slot 2: its equipment
        GameHost.arrive(14);
        assertEquals(1, MainMidlet.gameView.screen.currentCard.id);
        GameHost.back();
        GameHost.arrive(13);
        GameHost.tap(740, 440); // the bottom-right corner: the shop
        GameHost.arrive(15);
        GameHost.back(); // returns to the team
        GameHost.arrive(13);
        GameHost.back();
        GameHost.arrive(12);
        assertTrue(spearman.inDeck);
        assertEquals(1, spearman.slot);

        GameHost.tap(745, 30);
        GameHost.arrive(13);
        team = MainMidlet.gameView.screen;
        GameHost.drag(273, 180, 273, 340); // and back out of the deck into the row
        assertArrayEquals(new byte[] {0, -1, -1, -1, -1}, team.slotOccupants);
        GameHost.back();
        GameHost.arrive(12);
        assertFalse(spearman.inDeck);
    }
}
