/*
 * Holds a mutable pair of int coordinates; the no-argument constructor gives zero for both.
 */
package unnamed;

public final class Point {
	public int horizontal = 0;
	public int vertical;

	public Point() {
		this(0, 0);
	}

	public Point(int horizontal, int vertical) {
		this.horizontal = horizontal;
		this.vertical = vertical;
	}
}
