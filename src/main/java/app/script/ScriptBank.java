/*
 * Reads an index file once at construction: length-prefixed ints, symbol strings, bytes and script
 * names. The script files named there load lazily on openFile and are reference-counted, and
 * releaseFile drops a file and clears its slot when its count reaches zero. Pools made by
 * createPool are kept so that dispose can tear them down before releasing the remaining files.
 */
package app.script;

import af.anim.GameContext;
import app.platform.ResourceLoader;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class ScriptBank {

    byte[] bytes;
    String[] names;
    private int[] offsets;
    private String[] symbols;
    private ScriptFile[] files;
    private Vector pools = new Vector();
    private GameContext source;

    /**
     * Creates script bank.
     *
     * @param context the game context
     */
    public ScriptBank(GameContext context) {
        this.offsets = null;
        this.symbols = null;
        this.bytes = null;
        this.names = null;
        this.files = null;

        this.source = context;

        this.load();
    }

    /**
     * Loads the script bank file.
     */
    private void load() {
        DataInputStream dis = null;
        String path = "res/ks/" + source.getBasePath() + "_script.bin";
        // If any read throws, the stack trace is printed and later fields stay null; since files
        // is assigned last, openFile then returns null for every id.
        try {
            dis = ResourceLoader.open(path);

            // Offset count.
            this.offsets = new int[dis.readShort()];

            for (int i = 0; i < this.offsets.length; i++) {
                this.offsets[i] = dis.readInt();
            }

            // Counts are signed shorts, so a negative count makes the array allocation throw and
            // ends loading through the catch below.
            this.symbols = new String[dis.readShort()];

            for (int i = 0; i < this.symbols.length; i++) {
                this.symbols[i] = ResourceLoader.readString(dis);
            }

            this.bytes = new byte[dis.readShort()];

            for (int i = 0; i < this.bytes.length; i++) {
                this.bytes[i] = dis.readByte();
            }

            // One count sizes both names and files, so a file id indexes both.
            short cnt = dis.readShort();
            this.names = new String[cnt];

            for (int i = 0; i < this.names.length; i++) {
                this.names[i] = ResourceLoader.readString(dis);
            }

            // Files are loaded on demand by openFile().
            this.files = new ScriptFile[cnt];

        } catch (Exception e) {
            // Something went wrong.
            e.printStackTrace();
        } finally {

            // Close the input stream if it is left open.
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (IOException ioe) {
                // Ignored.
            }
        }
    }

    /**
     * This method allocates a new ScriptPool with the given number of
     * instance slots and registers it in the bank.
     */
    public final ScriptPool createPool(int size) {
        // The pool keeps this bank so its instances can open and release files through it.
        ScriptPool pool = new ScriptPool(this, size);
        pools.addElement(pool);
        return pool;
    }

    /**
     * Clears all files from memory.
     */
    public final void dispose() {
        // Pools go first: each disposes its instances, which call releaseFile and may already
        // clear file slots, so the loop below releases only files still held.
        if (this.pools != null) {
            for (int i = 0; i < pools.size(); i++) {
                ((ScriptPool)this.pools.elementAt(i)).dispose();
            }
            this.pools.removeAllElements();
        }
        if (this.files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i] != null) {
                    files[i].release();
                }
                files[i] = null;
            }
            files = null;
        }
    }
    
    /**
     * Retrieve a ScriptFile from memory, or create it once if not already present.
     */
    final ScriptFile openFile(int fileId) {
        if((fileId >= 0) && (this.files != null) && (fileId < this.files.length)) {
            if(this.files[fileId] == null) {
                this.files[fileId] = new ScriptFile(fileId);
                String fileName = this.names[fileId] + ".bin";
                this.files[fileId].load("res/ks/" + fileName, this.symbols);
            }
            // Example: two instances of file 3 load it once and leave refCount at 2.
            this.files[fileId].refCount += 1;
            return this.files[fileId];
        }
        return null;
    }
    
    final void releaseFile(int fileId) {
        if((fileId >= 0) && (this.files != null) && (fileId < this.files.length)) {
            if(this.files[fileId] != null) {
                this.files[fileId].refCount -= 1;
                // When the count drops to zero, or below after unmatched releases, the file's
                // procedures and exports are released and the slot cleared, so the next openFile
                // reloads it.
                if(this.files[fileId].refCount <= 0) {
                    this.files[fileId].release();
                    this.files[fileId] = null;
                }
            }
        }
    }
}
