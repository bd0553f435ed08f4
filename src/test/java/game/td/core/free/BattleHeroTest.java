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
public class BattleHeroTest {
    @Test
    public void theModeButtonDeploysADeckHeroOnceWithItsEquipmentAndItsSkillsCoolDown() {
        GameHost.start();
        SaveData hero = (SaveData) GameCanvas.heroList.elementAt(0);
        hero.itemIds[0] = 2; // a Katana, attack +12, put on in the equipment screen
        GameScene battle = BattleHost.throughTeam(false);
        GameHost.tap(757, 322); // the mode button: the deck's heroes
        assertTrue(battle.buildMode);
        BattleHost.build(4, 14, 10); // one hero in the deck: its card is the right-most
        assertEquals(1, battle.soldiers.size());
        Monster swordsman = (Monster) battle.soldiers.elementAt(0);
        assertEquals(1, swordsman.kind);
        assertEquals(12, swordsman.attackBonus);
        assertEquals(200, battle.gold); // price: table 0 row 15 column 17
        assertTrue(hero.deployed);
        BattleHost.build(4, 16, 11); // deployed once: the card now selects it
        assertEquals(1, battle.soldiers.size());
        assertTrue(battle.selectionActive);

        GameHost.tap(BattleHost.x(14) + 52, BattleHost.y(10) - 52); // skill 0: Strike
        assertTrue(swordsman.skills[0].coolingDown);
        int attack = swordsman.attack;
        GameHost.tap(BattleHost.x(14), BattleHost.y(10));
        GameHost.tap(BattleHost.x(14) + 52, BattleHost.y(10) + 52); // skill 1: Rally, attack +30% a while
        assertTrue(swordsman.skills[1].running);
        assertEquals(attack * 130 / 100, swordsman.attack);
        GameHost.tap(130, 437); // 2x
        GameHost.waitFor(() -> !swordsman.skills[1].running, 20000);
        assertEquals(attack, swordsman.attack);
        GameHost.waitFor(() -> !swordsman.skills[0].coolingDown, 20000);

        GameHost.tap(757, 322); // back to the soldiers
        BattleHost.build(0, 16, 11);
        assertEquals(2, battle.soldiers.size());
        GameHost.tap(BattleHost.x(16), BattleHost.y(11));
        GameHost.tap(BattleHost.x(16) - 60, BattleHost.y(11)); // sell the plain soldier
        GameHost.waitFor(() -> battle.soldiers.size() == 1, 2000);
        assertTrue(hero.deployed); // the hero (id 0) stays on the field
    }
}
