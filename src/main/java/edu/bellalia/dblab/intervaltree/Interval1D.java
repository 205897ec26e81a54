package edu.bellalia.dblab.intervaltree;

public class Interval1D implements Comparable<Interval1D> {
	public final int min;
	public final int max;

	/**
	 * Initializes a 1D interval.
	 *
	 * @param min
	 *            the left endpoint
	 * @param max
	 *            the right endpoint
	 * @throws RuntimeException
	 *             if the left endpoint is larger than the right endpoint
	 */
	public Interval1D(int min, int max) {
		if (min > max) {
			throw new RuntimeException("Illegal interval");
		} else {
			this.min = min;
			this.max = max;
		}
	}

	/**
	 * Does this 1D interval intersect that one?
	 *
	 * @param that
	 *            the other 1-D interval
	 * @return true if this 1D interval intersect that 1D interval; false otherwise
	 */
	public boolean intersects(Interval1D that) {
		if (that.max < this.min) {
			return false;
		} else if (this.max < that.min) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Does this 1D interval contain the value x?
	 *
	 * @param x
	 *            the value
	 * @return true if this 1D interval contains the value x; false otherwise
	 */
	public boolean contains(int x) {
		return (min <= x) && (x <= max);
	}

	public int compareTo(Interval1D that) {
		if (this.min < that.min) {
			return -1;
		} else if (this.min > that.min) {
			return +1;
		} else if (this.max < that.max) {
			return -1;
		} else if (this.max > that.max) {
			return +1;
		} else {
			return 0;
		}
	}

	public String toString() {
		return "[" + min + ", " + max + "]";
	}

	public static void main(String[] args) {
	}
}
