package game.td.core.free;

/**
 * LoadTask-style callback driven by ReleaseTask once per value from GameCanvas.taskProgress up to
 * 99.
 */
public interface ReleaseCallback
{
    /**
     * 释放步骤回调
     * @param progress 当前释放进度
     */
    void onReleaseStep(int progress);
}
