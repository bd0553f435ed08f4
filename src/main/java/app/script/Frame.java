/*
 * Holds a program counter, its saved copy and operand slots sized by the script file's stack size,
 * each pre-filled; advance moves pc and copies it to savedPc.
 */
package app.script;

/**
 * An execution frame, created for each script instance.
 */
final class Frame {
    int depth;
    int pc;
    int savedPc;
    
    private ScriptInstance owner = null;
    Operand[] slots;

    public Frame(ScriptInstance owner) {
	this.owner = owner;
        this.slots = new Operand[owner.file.stackSize];
        for (int i = 0; i < this.slots.length; i++) {
            this.slots[i] = new Operand();
        }
    }

    final void advance(int amount) {
        this.pc += amount;
        this.savedPc = this.pc;
    }
}
