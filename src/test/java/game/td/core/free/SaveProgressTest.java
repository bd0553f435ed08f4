/*
 * Checks the save file in two steps: a file cut short at start is refused and the hero and item
 * tables are built instead, whole. Then every kind of progress is set by hand, written with
 * saveProgress, zeroed in the statics and read back by reload. Each field is set to a value unlike
 * its default so that a field lost on the way fails its assertion.
 */
package game.td.core.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp", shadows = ShadowScreenSurface.class)
public class SaveProgressTest {
    @Test
    public void loadProgressReadsBackWhatSaveProgressWrote() throws Exception {
        byte[] cut = new byte[15 + 4 + 30]; // stage records, 12 heroes, and the first hero only
        // Byte 18 ends the 15 + 4 leading bytes; 12 there matches the table's hero count while the
        // buffer has room for one hero only, so the file ends early.
        cut[18] = 12;
        // Mode 0 is private mode, and the name is the one the game reads its save from on start.
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Sengoku", 0)) {
            out.write(cut);
        }
        GameHost.start();
        assertFalse(GameCanvas.saveLoaded); // the cut save gives way to the tables, whole
        assertEquals(12, GameCanvas.heroList.size());
        assertEquals(41, GameCanvas.allItems.size());
        // The hero at index 2 gets a non-default value in each field the save must carry.
        SaveData hero = (SaveData) GameCanvas.heroList.elementAt(2);
        hero.unlocked = true;
        hero.inDeck = true;
        hero.slot = 1;
        hero.itemIds[0] = 0;
        hero.experience = 777;
        ((StageData) GameCanvas.allItems.elementAt(5)).owned = true;
        GameCanvas.equippedB.add(GameCanvas.allItems.elementAt(5));
        GameCanvas.gold = 4321;
        GameCanvas.stageStates[3] = 2;
        GameCanvas.stageRecords[4] = 1;
        GameCanvas.stageScores[2] = 999;
        GameCanvas.shopItem0Count = 2;
        GameCanvas.bonusFlag = true;
        GameCanvas.saveProgress();

        // Clearing the statics means the assertions after reload can only pass with values read
        // from the file.
        GameCanvas.equippedB.clear();
        GameCanvas.gold = 0;
        GameCanvas.stageStates[3] = 0;
        GameCanvas.stageRecords[4] = 0;
        GameCanvas.stageScores[2] = 0;
        GameCanvas.shopItem0Count = 0;
        GameCanvas.bonusFlag = false;
        GameHost.reload();

        assertEquals(12, GameCanvas.heroList.size());
        hero = (SaveData) GameCanvas.heroList.elementAt(2);
        assertTrue(hero.unlocked && hero.inDeck);
        assertEquals(1, hero.slot);
        assertEquals(0, hero.itemIds[0]);
        assertEquals(777, hero.experience);
        assertEquals(41, GameCanvas.allItems.size());
        assertTrue(((StageData) GameCanvas.allItems.elementAt(5)).owned);
        assertEquals(1, GameCanvas.equippedB.size());
        // The equipped list comes back holding the item whose slot is 5, the same one equipped
        // before saving.
        assertEquals(5, ((StageData) GameCanvas.equippedB.elementAt(0)).slot);
        assertEquals(4321, GameCanvas.gold);
        assertEquals(2, GameCanvas.stageStates[3]);
        assertEquals(1, GameCanvas.stageRecords[4]);
        assertEquals(999, GameCanvas.stageScores[2]);
        assertEquals(2, GameCanvas.shopItem0Count);
        assertTrue(GameCanvas.bonusFlag);
    }
}
