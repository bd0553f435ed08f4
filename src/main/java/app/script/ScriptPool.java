package app.script;

/**
 * A ScriptPool holds a set of ScriptInstances and a current selected
 * instance. Pools are created by ScriptBank.createPool(). The files used
 * by the instances of a pool remain in memory while they are in use.
 */
public final class ScriptPool {

    ScriptListener listener;
    private ScriptInstance current;
    public ScriptBank bank;
    private ScriptInstance[] instances;
    
    /**
     * All count slots start empty until createInstance fills them.
     */
    public ScriptPool(ScriptBank src, int count) {
        this.bank = null;
        this.instances = null;
        this.current = null;
        this.listener = null;

        this.bank = src;
        this.instances = new ScriptInstance[count];
    }

    /**
     * Set the event listener for these script instances.
     */
    public final void setListener(ScriptListener list) {
        this.listener = list;
    }
    
    /**
     * Select the first ScriptInstance slot in the pool
     * and mark it as selected.
     * @return boolean true if the pool has any slot, else false.
     * 
     */
    public final boolean selectFirst() {
        // current may be null if slot 0 was never filled.
        if(instances.length > 0) {
            current = instances[0];
            return true;
        }
        return false;
    }
    
    /**
     * Create a runnable ScriptInstance of the specified file and put
     * it into the given slot of the pool. An instance already in the
     * slot will be disposed and replaced. The file will be loaded
     * if not previously loaded.
     */
    public final boolean createInstance(int id, int fileId) {
        // An out-of-range id returns false without opening any file.
        if((id >= 0) && (id < instances.length)) {
            ScriptFile sf = bank.openFile(fileId);
            if(sf != null) {
                // The new instance holds its own file reference before the old one is disposed.
                // Replacing an instance of the same file therefore never lets the count reach
                // zero, so the file is not reloaded.
                ScriptInstance si = new ScriptInstance(this, sf);
                if(instances[id] != null) {
                    instances[id].dispose();
                    instances[id] = null;
                }
                instances[id] = si;
                return true;
            }
        }
        return false;
    }

    public final void dispose() {
        if (instances != null) {
            for (int i = 0; i < instances.length; i++) {
                if (instances[i] != null) {
                    instances[i].dispose();
                }
                // Slots are cleared even when they were empty.
                instances[i] = null;
            }
            instances = null;
        }

        if (bank != null) {
            bank = null;
        }
        current = null;
    }
}
