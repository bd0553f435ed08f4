/*
 * Holds the strings of res/ks/<basePath>_texts.bin, a short count followed by the entries. The
 * constructor reads the count and, when asked, every string. Otherwise getText fetches entries one
 * at a time and caches them. clearTexts drops the table, after which getText returns null.
 */
package af.anim;

import app.platform.ResourceLoader;
import java.io.DataInputStream;

public final class TextBank {
    private GameContext owner;
    private String[] texts = null;


    TextBank(final GameContext ctx, final boolean preload) {
        owner = ctx;
        loadTexts(preload);
    }


    private void loadTexts(final boolean eagerLoad) {
        final String textFile = "res/ks/" + owner.basePath + "_texts.bin";
        final DataInputStream istream = ResourceLoader.open(textFile);
        // A missing or empty file leaves texts null, so getText always returns null.
        if (istream == null) return;
        try {
            if (istream.available() > 0) {
                final int textCount = istream.readShort();
                texts = new String[textCount];
                if (eagerLoad) {
                    for (int i = 0; i < textCount; ++i) {
                        texts[i] = ResourceLoader.readString(istream);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (istream != null) {
                try {
                    istream.close();
                }
                catch (Exception ignored) {
                }
            }
        }
    }


    /**
     * An index outside the count read at load time gives null. A failed scan caches nothing, so
     * the file is read again on the next call.
     */
    public final String getText(final int idx) {
        if (texts == null || idx < 0 || idx >= texts.length) return null;
        if (texts[idx] != null) return texts[idx];

        // Not cached yet: scan the file, skipping the length-prefixed entries before it.
        String found = null;
        final String path = "res/ks/" + owner.basePath + "_texts.bin";
        final DataInputStream istream = ResourceLoader.open(path);
        if (istream == null) return null;
        try {
            final int count = istream.readShort();
            for (int i = 0; i < count; ++i) {
                if (idx == i) {
                    found = ResourceLoader.readString(istream);
                    texts[idx] = found;
                    break;
                }
                // Each earlier entry is skipped as a short byte length followed by that many
                // bytes.
                istream.skip(istream.readShort());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (istream != null) {
                try {
                    istream.close();
                }
                catch (Exception ignored) {
                }
            }
        }
        return found;
    }


    public final void clearTexts() {
        if (texts != null) {
            for (int i = 0; i < texts.length; ++i) {
                texts[i] = null;
            }
        }
        // The table is gone for good; only a new TextBank loads it again.
        texts = null;
    }

}
