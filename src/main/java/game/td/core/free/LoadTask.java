/*
 * Drives loading by calling the callback for each value of the static
 * GameCanvas.loadProgressCounter below 100, advancing the counter after each call. When done it
 * clears GameCanvas.loading. The counter is not reset here, so a run carries on from its current
 * value.
 */
package game.td.core.free;

final class LoadTask implements Runnable {
    private final LoadCallback callback;

    LoadTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        while (GameCanvas.loadProgressCounter < 100) {
            try {
                callback.onLoadStep(GameCanvas.loadProgressCounter);
            } catch (Exception ex) {
                String errorMessage = "[Loading]" + ex + ":" + ex.getMessage() + " loadPercent:" + GameCanvas.loadProgressCounter;
                System.out.println(errorMessage);
            }
            GameCanvas.loadProgressCounter = GameCanvas.loadProgressCounter + 1;
        }
        GameCanvas.loading = false;
        System.out.println("MainCanvas.startLoad(...).new Runnable() {...}.run()");
    }
}
