package app.script;

/**
 * Listener for the script instances of a pool.
 */
public interface ScriptListener {}
