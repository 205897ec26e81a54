/*
 * Calls ITCompServer's static methods directly, naming the partition by id and using no sockets.
 * The tests check that one interval inserted with two keys is a single data, and that delete
 * returns that data once. They also check that a partition never written holds nothing and that a
 * released lease can be acquired again.
 */
package edu.bellalia.dblab.itcomp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import edu.bellalia.dblab.intervallock.IntervalLock;
import edu.bellalia.dblab.intervaltree.IntervalData;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

// The partitions are static: each test has partition ids of its own.
public class ITCompServerTest {

	@Test
	public void theSameIntervalTwiceIsOneDataWithBothKeys() {
		assertTrue(ITCompServer.insertInterval(5, 9, 101, "a"));
		assertTrue(ITCompServer.insertInterval(5, 9, 101, "b"));
		// [0, 5] touches [5, 9] only at 5, and that is enough to find it.
		List<IntervalData> found = ITCompServer.overlappers(0, 5, 101);
		assertEquals(1, found.size());
		assertEquals(new HashSet<String>(Arrays.asList("a", "b")), found.get(0).getKeys());
		// deleteInterval returns the very data that overlappers found, and null once it is gone.
		assertSame(found.get(0), ITCompServer.deleteInterval(5, 9, 101));
		assertNull(ITCompServer.deleteInterval(5, 9, 101));
	}

	@Test
	public void unusedPartitionsHoldNothing() {
		assertTrue(ITCompServer.overlappers(0, 100, 102).isEmpty());
		assertNull(ITCompServer.deleteInterval(0, 100, 102));
		// Partition 102 never had a lease, so no release can succeed there.
		assertFalse(ITCompServer.releaseLeaseOnRange(0, 10, 102, 1));
	}

	@Test(timeout = 10000)
	public void aLeaseIsReleased() {
		// The int that acquire returns is the lease id that release needs along with the same
		// range and partition.
		int lease = ITCompServer.acquireLeaseOnRange(0, 10, 103, IntervalLock.WRITE);
		assertTrue(ITCompServer.releaseLeaseOnRange(0, 10, 103, lease));
		lease = ITCompServer.acquireLeaseOnRange(0, 10, 103, IntervalLock.WRITE); // would wait if still held
		assertTrue(ITCompServer.releaseLeaseOnRange(0, 10, 103, lease));
	}
}
