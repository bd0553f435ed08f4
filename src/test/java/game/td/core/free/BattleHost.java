package game.td.core.free;

import android.app.AlertDialog;

/**
 * Battle helpers for the tests: the screen point of a map tile while the camera stands where the
 * battle starts it (one battleMap tile in: 400, 240).
 */
final class BattleHost {
    static GameScene battle() {
        return MainMidlet.gameView.battle;
    }

    /** Waits until scene is on screen with no fade or loading left (twice: a scene change sets
     * the scene a moment before it starts loading it). */
    static void settle(int scene) {
        for (int i = 0; i < 2; i++) {
            GameHost.waitFor(() -> GameCanvas.currentScene == scene && !GameCanvas.loading && !GameCanvas.releasing
                    && !GameCanvas.fadingIn && !GameCanvas.fadingOut, 30000);
            GameHost.idle(200);
        }
    }

    /** Opens the battle straight from the menu (the way there has its own tests) on stage 0. */
    static GameScene enter() {
        GameHost.start();
        GameCanvas.fadeToScene(5);
        settle(5);
        return battle();
    }

    /** From the team screen's start corner (stage 0 on Easy: the help offer, answered yes or no)
     * through the story's skip corner into the battle. */
    static GameScene throughTeam(boolean help) {
        GameCanvas.fadeToScene(13);
        settle(13);
        GameHost.tap(745, 30);
        GameHost.waitFor(() -> GameHost.dialog() != null, 5000);
        GameHost.answer(help ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
        settle(16);
        GameHost.tap(730, 40);
        settle(5);
        return battle();
    }

    static int x(int col) {
        return col * 40 + 20 - 400;
    }

    static int y(int row) {
        return row * 40 + 20 - 240;
    }

    /** Drags build button i onto tile (col, row): the soldier lands one tile up-left of the finger. */
    static void build(int i, int col, int row) {
        GameHost.drag(377 + 94 * i, 416, x(col) + 40, y(row) + 40);
    }
}
