package app.platform;

import java.io.IOException;

public final class SaveStore {

	/**
	 * The whole app-private file, or null when it is missing or unreadable.
	 */
	public static byte[] read(String name) {
		try {
			return ResourceLoader.readAll(AFAPP.getInstance().openFileInput(name));
		} catch (IOException e) {
			return null;
		}
	}
}
