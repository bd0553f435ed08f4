/*
 * Parses one compiled script: a magic string and version 1.0 check, header settings, procedures
 * with encoded instructions, a string pool and an export table. load returns true only when all of
 * it is read, and any exception ends parsing with false. ScriptBank owns refCount and calls
 * release to drop procedures and exports.
 */
package app.script;

import app.platform.ResourceLoader;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Loaded script from file.
 */
final class ScriptFile {
    int localCount;
    boolean hasExports;
    int entryIndex;
    Procedure[] procedures;
    ExportEntry[] exports;
    int stackSize;
    Vector strings = null;
    /**
     * Counts openFile calls not yet matched by releaseFile; only ScriptBank changes it.
     */
    int refCount = 0;
    int fileId = 0;

    ScriptFile(int fileId) {
        // The pool vector exists before load so strings can be appended; nothing in load empties
        // it first.
        this.strings = new Vector();
        this.fileId = fileId;
    }

    /**
     * Nulls every instruction, procedure and export so they can be collected; strings and header
     * fields are left as they are.
     */
    final void release() {

        // Dispose procedures.
        if (this.procedures != null) {
            for (int i = 0; i < this.procedures.length; i++) {
                Procedure proc = this.procedures[i];
                if (proc.instructions != null) {
                    for (int j = 0; j < proc.instructions.length; j++) {
                        proc.instructions[j] = null;
                    }
                    proc.instructions = null;
                }
                this.procedures[i] = null;
            }
            this.procedures = null;
        }

        // Dispose exports.
        if (this.exports != null) {
            for (int i = 0; i < this.exports.length; i++) {
                exports[i] = null;
            }
            this.exports = null;
        }
    }

    final boolean load(String fileName, String[] procedureNames) {
        boolean ok = false;

        if (fileName == null) {
            return ok;
        }

        // A null stream from open returns false before the try, so there is nothing to close.
        DataInputStream dis = ResourceLoader.open(fileName);
        if (dis == null) {
            return ok;
        }

        try {
            // A wrong magic string returns false, and the finally block still closes the stream.
            if (!"KSE0".equals(ResourceLoader.readString(dis))) {
                return ok;
            }

            // Read version, only 1.0 is accepted.
            short v1 = dis.readShort();
            short v2 = dis.readShort();

            // Any other version skips all parsing and leaves ok false.
            if ((v1 == 1) && (v2 == 0)) {
                
                // Read script settings
                this.stackSize = dis.readShort(); // stack size
                // Zero means the default of 128, which later sizes each Frame's slot array.
                if(this.stackSize == 0) {
                    this.stackSize = 128;
                }
                    
                this.localCount = dis.readShort(); // local count

                this.hasExports = ResourceLoader.readBoolean(dis); // has exports
                this.entryIndex = dis.readShort(); // script entry
                
                // Two unused header fields.
                dis.readShort();
                // Both values are read only to keep the stream aligned with the procedure count.
                dis.readInt();


                // Read procedures
                short procedureCount = dis.readShort();
                this.procedures = new Procedure[procedureCount];
                for (int i = 0; i < this.procedures.length; i++) {
                    this.procedures[i] = new Procedure();
                }

                for(int i = 0; i < procedureCount; i++) {

                    // read procedure name id
                    int id = dis.readShort();
                    this.procedures[i].nameIndex = id;
                    // An id outside procedureNames throws, which the catch turns into a false
                    // result.
                    this.procedures[i].name = procedureNames[id];

                    // read procedure instructions
                    int size = dis.readByte();
                    this.procedures[i].instructionCount = size;
                    Operand[] instructions = new Operand[size];
                    for(int j = 0; j < size; j++) {
                        instructions[j] = new Operand();

                        // read instruction
                        instructions[j].type = dis.readByte();
                        // Types 0 and 1 carry a 4-byte value and types 2 to 8 a 2-byte value; type
                        // 2 also sets extra to 1, type 4 reads a second short into extra, and any
                        // other type reads no operand and keeps value and extra at -1, so the
                        // stream would then be misaligned for what follows.
                        switch(instructions[j].type) {
                            case 0: instructions[j].value = dis.readInt(); break;
                            case 1: instructions[j].value = dis.readInt(); break;
                            case 2: instructions[j].value = dis.readShort();
                                    instructions[j].extra = 1; break;
                            case 3: instructions[j].value = dis.readShort(); break;
                            case 4: instructions[j].value = dis.readShort();
                                    instructions[j].extra = dis.readShort();
                                    break;
                            case 5: instructions[j].value = dis.readShort(); break;
                            case 6: instructions[j].value = dis.readShort(); break;
                            case 7: instructions[j].value = dis.readShort(); break;
                            case 8: instructions[j].value = dis.readShort(); break;
                        }
                    }

                    this.procedures[i].instructions = instructions;
                }

                // Read string pool
                short countOfStrings = dis.readShort();
                // Strings are appended in file order, so their positions are the pool indexes; a
                // count of zero or less adds nothing.
                if(countOfStrings > 0) {
                    for(short i = 0; i < countOfStrings; i++) {
                        String str = ResourceLoader.readString(dis);
                        this.strings.addElement(str);
                    }
                }

                // Read exports
                short exportCount = dis.readShort();
                this.exports = new ExportEntry[exportCount];
                for(short i = 0; i < exportCount; i++) {
                    this.exports[i] = new ExportEntry();

                    short entryId = dis.readShort();
                    int argCount = dis.readByte();
                    int length = dis.readShort();
                    String name = ResourceLoader.readString(dis);

                    this.exports[i].entryId = entryId;
                    this.exports[i].argCount = argCount;
                    this.exports[i].length = length;
                    // Example: 2 arguments and length 10 give end 13; ScriptInstance.reset
                    // advances the counter by end + 1.
                    this.exports[i].end = argCount + 1 + length;
                    this.exports[i].name = name;
                }

                // ok becomes true only after every section has been read without an exception.
                ok = true;

            }
        } catch(Exception ee) {
            // Invalid script file, load fails.
        } finally {
            try {
                dis.close();
            } catch (IOException ignored) {
            }
        }

        return ok;
    }
}
