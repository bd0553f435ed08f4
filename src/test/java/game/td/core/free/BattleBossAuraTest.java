package game.td.core.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp", shadows = ShadowScreenSurface.class)
public class BattleBossAuraTest {
    @Test
    public void theBossGivesTheEnemiesOnTheFieldAQuarterMoreHealth() {
        GameHost.start();
        GameCanvas.level = 14; // the last stage, chosen on stage select
        GameCanvas.fadeToScene(5);
        BattleHost.settle(5);
        GameScene battle = BattleHost.battle();
        GameHost.tap(130, 437); // 2x
        GameHost.waitFor(() -> battle.waveIndex == 1, 30000); // the first wave is on the road
        battle.waveIndex = 5; // its last wave, the boss, comes next and at once
        battle.waveTimer = 1;
        GameHost.waitFor(() -> battle.activeSpawners == 1, 10000);
        Object[] enemies = battle.allEnemies.toArray();
        assertTrue(enemies.length > 1);
        for (Object o : enemies) {
            Unit enemy = (Unit) o;
            // the boss's aura is table 6 row 1: hp 25
            int raised = enemy.rank == 1 ? 0 : enemy.initialHealth * 25 / 100;
            assertEquals(enemy.initialHealth + raised, enemy.shownHealth);
        }
        for (Object o : enemies) {
            ((Unit) o).alive = false; // all fall at once: the boss waits its turn to be removed
        }
        GameHost.waitFor(() -> Arrays.stream(enemies).noneMatch(battle.actors::contains), 10000);
        assertEquals(0, battle.activeSpawners); // counted off once
    }
}
