package game.td.core.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp", shadows = ShadowScreenSurface.class)
public class StageSelectTest {
    @Test
    public void unlockRulesPreviewStoreButtonTeamCornerAndBack() {
        MainMidlet activity = GameHost.start();
        byte[] pick = GameScreen.levelSelect; // 1 level, 2 stage, 3 chapter
        GameCanvas.stageStates[0] = 2; // two stars on the first stage
        GameHost.tap(400, 280);
        GameHost.arrive(12);
        GameScreen select = MainMidlet.gameView.screen;
        GameHost.tap(750, 180); // level 3 needs three stars
        assertEquals(0, pick[1]);
        GameHost.tap(655, 180); // level 2 needs two
        assertEquals(2, pick[1]);
        GameHost.tap(600, 90); // the next chapter's first stage is locked
        assertEquals(0, pick[3]);
        Object preview = select.backgroundImage;
        GameHost.tap(200, 290); // the second stage
        assertEquals(1, pick[2]);
        assertEquals(0, pick[1]);
        assertNotSame(preview, select.backgroundImage); // its map
        GameHost.tap(200, 380); // the third stage's button: the store page
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.defense", store.getDataString());
        assertEquals(1, pick[2]);

        GameCanvas.stageRecords[3] = 1; // as winning the third stage does
        GameHost.tap(600, 90);
        assertEquals(1, pick[3]);
        assertEquals(0, pick[2]);
        GameHost.tap(200, 290); // locked in chapter 2
        assertEquals(0, pick[2]);
        GameHost.back();
        GameHost.arrive(3);

        GameHost.tap(400, 280);
        GameHost.arrive(12);
        GameHost.tap(745, 30); // the top-right corner: the team
        GameHost.arrive(13);
        assertEquals(3, GameCanvas.level); // chapter 2, stage 1
    }
}
