/*
 * Tests IntervalTree, which stores IntervalData over an IntervalST reached through its tree field.
 * The tests check three things. Inserting an equal interval keeps the first data. searchAll prunes
 * by each subtree's largest endpoint yet still finds long intervals. After random inserts and
 * removes, searchAll agrees with a linear scan.
 */
package edu.bellalia.dblab.intervaltree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class IntervalTreeTest {

	private static IntervalData data(int min, int max) {
		return new IntervalData(new Interval1D(min, max));
	}

	@Test
	public void insertKeepsAnEqualIntervalAndReturnsIt() {
		IntervalTree tree = new IntervalTree();
		IntervalData first = data(1, 5);
		assertNull(tree.insert(first));
		assertSame(first, tree.insert(data(1, 5)));
		assertSame(first, tree.get(data(1, 5)));
		assertNull(tree.get(data(1, 6)));
		assertEquals(1, tree.tree.size());
	}

	@Test
	public void searchAllLooksIntoSubtreesThroughTheirLargestEndpoint() {
		IntervalTree tree = new IntervalTree();
		tree.insert(data(10, 11));
		// Insertion order makes [10, 11] the root with [1, 50] on its left and [20, 21] on its
		// right, so the root's max is 50.
		tree.insert(data(1, 50)); // left of the root, reaching past everything
		tree.insert(data(20, 21));
		// Query [40, 45]: the root's max 50 is at least 40, so the left side is searched and [1,
		// 50] is found. [20, 21] is skipped because its max 21 is below 40.
		assertEquals("[[1, 50]]", tree.searchAll(new Interval1D(40, 45)).toString());
		assertEquals("[[1, 50], [10, 11]]", tree.searchAll(new Interval1D(11, 11)).toString());
		// The root's max 50 is below 60, so nothing is visited.
		assertEquals("[]", tree.searchAll(new Interval1D(60, 70)).toString());
		assertEquals("[[1, 50], [10, 11], [20, 21]]", tree.getAll().toString());
	}

	@Test
	public void searchAllAgreesWithAScanAfterInsertsAndRemoves() {
		IntervalTree tree = new IntervalTree();
		List<IntervalData> kept = new ArrayList<IntervalData>();
		// The fixed seed makes each run draw the same intervals.
		Random random = new Random(7);
		for (int i = 0; i < 200; i++) {
			int min = random.nextInt(1000);
			IntervalData d = data(min, min + random.nextInt(100));
			// A duplicate interval makes insert return the data already stored, so only newly
			// added data is kept for comparison.
			if (tree.insert(d) == null) {
				kept.add(d);
			}
		}
		for (int i = 0; i < 100; i++) {
			IntervalData d = kept.remove(random.nextInt(kept.size()));
			assertSame(d, tree.remove(d.getInterval()));
			assertNull(tree.remove(d.getInterval()));
		}
		assertEquals(kept.size(), tree.tree.size());
		// Queries run from [0, 10] to [1075, 1085], covering every stored interval, whose ends are
		// at most 999 + 99.
		for (int x = 0; x < 1100; x += 25) {
			Interval1D query = new Interval1D(x, x + 10);
			int expected = 0;
			for (IntervalData d : kept) {
				if (d.getInterval().intersects(query)) {
					expected++;
				}
			}
			assertEquals(expected, tree.searchAll(query).size());
		}
	}
}
