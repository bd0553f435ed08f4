package game.td.core.free;

import android.app.AlertDialog;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs MainMidlet in Robolectric, its host here, plays the input
 * script given in -Dplay and writes a PNG of the screen after each step to target/play/.
 * Steps, separated by ';': tap X Y | drag X1 Y1 X2 Y2 | back | tilt Y | wait MS | yes | no.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp", shadows = ShadowScreenSurface.class)
public class Play {
    @Test
    public void play() throws IOException {
        File dir = new File("target/play");
        dir.mkdirs();
        GameHost.start();
        shoot(new File(dir, "00-start.png"));
        String[] steps = System.getProperty("play", "").split(";");
        for (int i = 0; i < steps.length; i++) {
            String[] w = steps[i].trim().split("\\s+");
            switch (w[0]) {
            case "tap": GameHost.tap(n(w[1]), n(w[2])); break;
            case "drag": GameHost.drag(n(w[1]), n(w[2]), n(w[3]), n(w[4])); break;
            case "back": GameHost.back(); break;
            case "tilt": GameHost.tilt(Float.parseFloat(w[1])); break;
            case "wait": GameHost.idle(n(w[1])); break;
            case "yes": GameHost.answer(AlertDialog.BUTTON_POSITIVE); break;
            case "no": GameHost.answer(AlertDialog.BUTTON_NEGATIVE); break;
            case "": continue;
            default: throw new IllegalArgumentException("unknown step: " + steps[i]);
            }
            GameHost.idle(300);
            File png = new File(dir, String.format("%02d-%s.png", i + 1, w[0]));
            shoot(png);
            AlertDialog dialog = GameHost.dialog();
            System.out.println(png + ": scene " + GameCanvas.currentScene
                    + (dialog == null ? "" : ", dialog: " + org.robolectric.Shadows.shadowOf(dialog).getTitle()));
        }
    }

    private static int n(String s) {
        return Integer.parseInt(s);
    }

    private static void shoot(File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            ShadowScreenSurface.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
