package app.script;

/**
 * Function export table entry.
 */
final class ExportEntry {
    int entryId;
    int argCount;
    int length;
    /**
     * This is argCount + 1 + length, set by ScriptFile.load.
     */
    int end;
    String name;
}
