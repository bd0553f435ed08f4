/*
 * Plays the first stage from entry. A build on grass does nothing, and one on a spot by the road
 * costs 100 of the 300 gold. The soldier is upgraded for 80 and later sold for at least 60 back.
 * At 2x speed each kill pays 15, and an enemy that gets through costs the base HP.
 */
package game.td.core.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp", shadows = ShadowScreenSurface.class)
public class BattleTest {
    @Test
    public void buildUpgradeSellWhileTheWavesWalkTheRoad() {
        GameScene battle = BattleHost.enter();
        assertEquals(300, battle.gold);
        assertEquals(20, battle.baseHp);
        BattleHost.build(0, 13, 13); // grass: nothing is built
        assertEquals(0, battle.soldiers.size());
        BattleHost.build(0, 14, 10); // a build spot by the road's corner
        assertEquals(1, battle.soldiers.size());
        assertEquals(200, battle.gold);

        GameHost.tap(BattleHost.x(14), BattleHost.y(14 - 4)); // select it
        assertTrue(battle.selectionActive);
        GameHost.tap(BattleHost.x(14) + 45, BattleHost.y(10)); // upgrade: 80 gold (table 0 column 18)
        assertEquals(120, battle.gold);
        // The level changes over later frames, so it is waited for rather than asserted.
        GameHost.waitFor(() -> ((Monster) battle.soldiers.elementAt(0)).level == 2, 5000);

        GameHost.tap(130, 437); // 2x
        assertEquals(2, battle.gameSpeed);
        GameHost.waitFor(() -> battle.killCount > 0, 30000);
        // Nothing is spent between the upgrade and this check, so the gold is exactly the 120 left
        // after it plus 15 per kill.
        assertEquals(120 + 15 * battle.killCount, battle.gold); // an Ashigaru gives 15

        int gold = battle.gold;
        GameHost.tap(BattleHost.x(14), BattleHost.y(10));
        GameHost.tap(BattleHost.x(14) - 60, BattleHost.y(10)); // sell: a third of 100 + 80 back
        GameHost.waitFor(() -> battle.soldiers.size() == 0, 2000);
        // A third of 100 + 80 is 60. The check uses at least, since kills can keep adding gold
        // while the sale completes.
        assertTrue(battle.gold >= gold + 60);
        GameHost.waitFor(() -> battle.baseHp < 20, 40000); // an enemy at the base takes 1 HP
    }
}

