package app.platform;

public final class Platform {

	/**
	 * Called when an animation frame carrying a named link is reached.
	 */
	public static void apply(String name, int value) {
		// What a name and value did in the original cannot be recovered, so nothing happens.
	}
}
