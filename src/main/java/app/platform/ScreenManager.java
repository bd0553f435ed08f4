/*
 * Keeps the GameView that gets input and is shown; setCurrent stores it, resets state to 0 and
 * makes its surface the activity content, so AFAPP must already exist.
 */
package app.platform;

public final class ScreenManager {
	private static GameView current = null;
	static int state = -1;
	public static boolean enabled = true;
	private static long startTime = 0L;

	private static long lastTime = 0L;

	public static GameView getCurrent() {
		return current;
	}

	public static void setCurrent(GameView gameView) {
		state = 0;
		current = gameView;
		AFAPP.getInstance().setContentView(gameView.getView());
	}

	public static boolean isCurrent(GameView gameView) {
		return (current != null) && (current.equals(gameView));
	}
}
