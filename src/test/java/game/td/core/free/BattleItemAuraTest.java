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
public class BattleItemAuraTest {
    @Test
    public void aSavedBannerShowsUnderItsHeroAndGivesTheSoldierBesideItItsAura() throws Exception {
        GameHost.start();
        SaveData hero = (SaveData) GameCanvas.heroList.elementAt(0);
        hero.inDeck = true; // in the team's first slot
        hero.slot = 0;
        hero.itemIds[3] = 15; // a Red Banner: aura row 2
        GameCanvas.saveProgress();
        GameHost.reload();
        GameScene battle = BattleHost.throughTeam(false);
        GameHost.tap(757, 322); // the mode button: the deck's heroes
        BattleHost.build(4, 23, 11);
        Monster swordsman = (Monster) battle.soldiers.elementAt(0);
        assertEquals(2, swordsman.auraId);
        GameHost.frames(2);
        // the aura's sprite (table 6 row 2 column 0: sprite 8) shows round the hero's body
        assertEquals(0xFF6200EA, ShadowScreenSurface.screen.getPixel(BattleHost.x(23) + 20, BattleHost.y(11)));

        GameHost.tap(757, 322); // back to the soldiers
        BattleHost.build(0, 22, 12); // diagonally beside the hero
        Monster soldier = (Monster) battle.soldiers.elementAt(1);
        assertEquals(2, soldier.auras[0]);
        assertEquals(soldier.baseAttack + soldier.baseAttack * 10 / 100, soldier.attack); // attack +10%
    }
}
