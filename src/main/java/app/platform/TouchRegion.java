package app.platform;

public interface TouchRegion {

	/**
	 * The index of the region holding the point, or -1.
	 */
	int hitTest(int x, int y);
}
