/*
 * Static helpers for random integers, range tests and sorting int rows by their first four
 * columns, backed by one shared Random.
 */
package app.util;

import java.util.Random;

public final class MathUtil {

	public static final int randomBelow(int limit) {
		// With limit 6 and nextInt -13, |-13 % 6| gives 1, so results stay in 0 to 5.
		return limit <= 0 ? 0 : Math.abs(random.nextInt() % limit);
	}

	public static final int randomBetween(int min, int max) {
		// The upper bound is excluded, so (3, 7) yields 3 to 6, and min >= max returns max.
		return min < max ? min + Math.abs(random.nextInt() % (max - min)) : max;
	}
	public static long MAX_INT_VALUE = Integer.MAX_VALUE;
	private static final Random random = new Random();
	public static long PRIME_A = 205887L;
	public static double PI_VALUE = Math.PI;
	public static long PRIME_B = 92681L;
	public static double FIXED_POINT_ONE = 65536.0D;
	private static int[] sortBuffer = null;

	// Insertion-sorts the rows up to index start by their first four values.
	public static final void sortRowsFrom(int[][] rows, int start) {
		// Only rows 0 to start are sorted, ascending, and start 0 or out of range does nothing:
		// first columns 5, 2, 9, 1 with start 2 become 2, 5, 9, 1.
		if ((rows != null) && (start > 0) && (start < rows.length)) {
			int j = clampToRange(0, rows.length - 1);
			int k = clampToRange(start, rows.length - 1);
			for (int l = j + 1; l <= k; l++) {
				int m = j;
				while ((m < l) && ((rows[m][0] < rows[l][0]) || ((rows[m][0] == rows[l][0]) && ((rows[m][1] < rows[l][1]) || ((rows[m][1] == rows[l][1]) && ((rows[m][2] < rows[l][2]) || ((rows[m][2] == rows[l][2]) && (rows[m][3] < rows[l][3])))))))) {
					m++;
				}
				int i = l;
				int[] row = rows[l];
				while (i > m) {
					rows[i] = rows[(i - 1)];
					i--;
				}
				rows[m] = row;
			}
		}
	}

	/**
	 * Bounds are exclusive and may come in either order: (5, 8, 2) is true and (2, 8, 2) false.
	 */
	public static final boolean isStrictlyBetween(int value, int first, int second) {
		return (Math.min(first, second) < value) && (Math.max(first, second) > value);
	}

	private static int clampToRange(int value, int bound) {
		if (value < Math.min(0, bound)) {
			value = Math.min(0, bound);
		}
		if (value > Math.max(0, bound)) {
			value = Math.max(0, bound);
		}
		return value;
	}
}
