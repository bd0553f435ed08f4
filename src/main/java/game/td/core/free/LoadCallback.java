/*
 * Called by LoadTask once per load step, with a progress value below 100.
 */
package game.td.core.free;

public interface LoadCallback {
    void onLoadStep(int progress);
}
