package game.td.core.free;

final class ReleaseTask implements Runnable {
    private final ReleaseCallback callback;

    ReleaseTask(ReleaseCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        // A failing step is logged and skipped. The counter always advances, so the loop ends at
        // 100.
        while (GameCanvas.taskProgress < 100) {
            try {
                // 调用回调方法
                callback.onReleaseStep(GameCanvas.taskProgress);
            } catch (Exception e) {
                String s = "[release]" + e + ":" + e.getMessage() + " releasePercent:" + GameCanvas.taskProgress;
                System.out.println(s);
            }
            // 更新释放进度
            GameCanvas.taskProgress++;
        }
        // 释放完成后的处理
        GameCanvas.fadingIn = true;
        // Marks the start of a fade-in at full alpha, then clears releasing to report the task
        // is done.
        GameCanvas.fadeAlpha = 255;
        GameCanvas.releasing = false;
        System.out.println("MainCanvas.startRelease(...).new Runnable() {...}.run()");
    }
}
