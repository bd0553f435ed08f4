/*
 * Checks the two packs bought in the shop. With none owned, a tap on the gold icon leaves the
 * starting 300 gold. With one of each, the gold icon adds 2500 and the base icon raises HP to 30.
 * After both counts are set to 5 in memory, a reload reads 0, so each use was written to the save.
 */
package game.td.core.free;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp", shadows = ShadowScreenSurface.class)
public class BattlePackTest {
    @Test
    public void ownedGoldAndDefencePacksAddGoldAndBaseHpAndEachUseIsSaved() throws Exception {
        GameScene battle = BattleHost.enter();
        GameHost.tap(300, 40); // none owned: nothing
        assertEquals(300, battle.gold);
        GameCanvas.shopItem0Count = 1; // bought in the shop
        GameCanvas.shopItem2Count = 1;
        GameHost.tap(300, 40); // the gold icon
        // 300 at the start plus 2500 from one gold pack.
        assertEquals(2800, battle.gold);
        GameHost.tap(480, 40); // the base icon
        assertEquals(30, battle.baseHp);
        GameCanvas.shopItem0Count = 5;
        GameCanvas.shopItem2Count = 5;
        GameHost.reload();
        assertEquals(0, GameCanvas.shopItem0Count);
        assertEquals(0, GameCanvas.shopItem2Count);
    }
}
