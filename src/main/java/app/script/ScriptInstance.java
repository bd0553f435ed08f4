package app.script;

import java.util.Hashtable;

/**
 * A ScriptInstance holds the execution state of an individual script. It
 * links its pool to a file from the file bank, which keeps the file in
 * memory while the instance uses it.
 */
public final class ScriptInstance {

    int entryId;
    boolean hasEntry;
    Frame frame;
    private Hashtable cache = null;
    private int generation = 0;
    ScriptFile file = null;
    Operand scratch = new Operand();
    ScriptPool pool;

    ScriptInstance(ScriptPool pool, ScriptFile file) {
        this.frame = null;
        this.file = null;

        this.pool = pool;
        this.file = file;

        this.frame = new Frame(this);
        this.cache = new Hashtable();

        // reset needs frame and file set first.
        this.reset();
    }

    /**
     * Resets the execution frame of the instance, setting the
     * entry point from the exports of the file.
     */
    private void reset() {
        int entry = file.entryIndex;
        if (file.hasExports && file.exports != null) {
            // entryIndex picks the export. An index outside exports makes the constructor throw.
            this.entryId = file.exports[entry].entryId;
            this.hasEntry = true;
        }

        this.frame.pc = 0;
        this.frame.savedPc = 0;

        // Only the first depth slots are marked free.
        for (int i = 0; i < this.frame.depth; i++) {
            this.frame.slots[i].type = -1;
        }

        // pc starts after the locals and, with exports, after the entry export. For example,
        // localCount 4 and end 13 give pc 4 + 14 = 18.
        this.frame.advance(file.localCount);
        if (file.hasExports) {
            this.frame.advance(file.exports[entry].end + 1);
        }
    }

    final void dispose() {
        if (this.frame != null) {
            if (this.frame.slots != null) {
                for (int i = 0; i < this.frame.slots.length; i++) {
                    this.frame.slots[i] = null;
                }
                this.frame.slots = null;
            }
            this.frame = null;
        }

        this.scratch = null;

        if (this.file != null) {
              // This gives back the one reference openFile took for this instance. Clearing file
              // stops a second dispose from releasing it again.
              this.pool.bank.releaseFile(file.fileId);
              this.file = null;
        }
    }
}
