package af.util;

/**
 * The device key code of each logical key: 0-4 up, right, down, left, fire, 5-7 soft keys, 8 '#',
 * 9 '*', 10-19 '0'-'9'. AFAPP maps Android keys itself, so the table is only stored.
 */
public final class KeyTable {
	private static final int[] codes = new int[20];

	public static void bind(int key, int code) {
		codes[key] = code;
	}
}
