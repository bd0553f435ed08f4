/*
 * Holds one shared three-int array that any code may read or overwrite.
 */
package app.util;

public final class ScratchBuffer {

	public static final int[] buffer = new int[3];

	public static void reset() {
	}
}
