/*
 * Wraps Android audio. loadSounds fills a SoundPool and maps each file's position in the list to
 * its pool sound id. play plays a mapped effect at the shared volume while isEnabled is true.
 * playMusic prepares a looping MediaPlayer from an asset. Every file is read from assets under
 * res/sounds/. loadSounds must run before play is enabled, because play reads soundPool and
 * soundIds.
 */
package game.td.core.free;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;

import java.io.IOException;
import java.util.HashMap;

public final class SoundManager {
    /**
     * Starts false and is never set in this class, so play does nothing until other code enables
     * it.
     */
    boolean isEnabled;
    SoundPool soundPool;
    HashMap soundIds;
    float volume;
    Vibrator vibrator;
    Context context;
    MediaPlayer musicPlayer;

    public SoundManager(Context context) {
        isEnabled = false;
        this.context = context;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * soundId must be an index loaded by loadSounds. Otherwise get returns null and unboxing
     * throws NullPointerException. The effect plays at priority 1, with no loop and at normal
     * rate.
     */
    public final void play(int soundId) {
        if (isEnabled) {
            soundPool.play(
                    (Integer) soundIds.get(soundId),
                    volume,
                    volume,
                    1,
                    0,
                    1.0F);
        }
    }

    /**
     * Prepares a new looping player at volume 0.7 but does not start it. On IOException the stack
     * trace is printed and musicPlayer is left holding a player that was not prepared.
     */
    public final void playMusic(String filename) {
        musicPlayer = new MediaPlayer();
        AssetManager assetManager = context.getAssets();
        try {
            AssetFileDescriptor afd = assetManager.openFd("res/sounds/" + filename);
            musicPlayer.setDataSource(
                    afd.getFileDescriptor(),
                    afd.getStartOffset(),
                    afd.getLength());
            musicPlayer.prepare();
            musicPlayer.setLooping(true);
            musicPlayer.setVolume(0.7F, 0.7F);
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void loadSounds(String[] filenames) {
        int index = 0;
        try {
            AssetManager assetManager = context.getAssets();
            // At most 8 streams play at once. The last argument is the sample-rate quality value.
            soundPool = new SoundPool(
                    8,
                    AudioManager.STREAM_MUSIC,
                    100);
            volume = 0.2F;
            soundIds = new HashMap();
            int soundIndex = 0;
            // index and soundIndex advance together, so file i gets key i. An IOException ends the
            // loop, and sounds already mapped stay available.
            while (index < filenames.length) {
                AssetFileDescriptor afd = assetManager.openFd("res/sounds/" + filenames[soundIndex]);
                soundIds.put(
                        soundIndex,
                        soundPool.load(afd, 1));
                soundIndex++;
                afd.close();
                index++;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
