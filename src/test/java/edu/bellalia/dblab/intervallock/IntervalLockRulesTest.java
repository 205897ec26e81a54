/*
 * Tests the rules of IntervalLock through acquire and release. Reads may share points with other
 * reads, and writes on disjoint intervals do not wait. A write and a read that share a point wait
 * for each other until release. A release succeeds only for the id and exact interval that were
 * acquired, and only once. JUnit makes a new instance for each test, so each test gets a lock of
 * its own.
 */
package edu.bellalia.dblab.intervallock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class IntervalLockRulesTest {

	private final IntervalLock lock = new IntervalLock(1000);

	/**
	 * The timeout makes a wrongly blocking acquire fail the test instead of hanging it.
	 */
	@Test(timeout = 10000)
	public void overlappingReadsAndDisjointWritesDoNotWait() {
		int a = lock.acquire(0, 10, IntervalLock.READ);
		int b = lock.acquire(5, 15, IntervalLock.READ);
		int c = lock.acquire(5, 15, IntervalLock.READ); // the same interval again
		// [20, 30] shares no point with the reads, which end at 15, and none with [31, 40], so
		// neither write may wait.
		int d = lock.acquire(20, 30, IntervalLock.WRITE);
		int e = lock.acquire(31, 40, IntervalLock.WRITE);
		assertTrue(lock.release(a, 0, 10));
		assertTrue(lock.release(b, 5, 15));
		assertTrue(lock.release(c, 5, 15));
		assertTrue(lock.release(d, 20, 30));
		assertTrue(lock.release(e, 31, 40));
	}

	@Test(timeout = 10000)
	public void writeWaitsForAnOverlappingRead() throws InterruptedException {
		assertWaitsUntilReleased(IntervalLock.READ, IntervalLock.WRITE);
	}

	@Test(timeout = 10000)
	public void readWaitsForAnOverlappingWrite() throws InterruptedException {
		assertWaitsUntilReleased(IntervalLock.WRITE, IntervalLock.READ);
	}

	/**
	 * The held [0, 10] and the requested [10, 20] share only the point 10, so the test also
	 * expects closed endpoints to count as an overlap.
	 */
	private void assertWaitsUntilReleased(int heldMode, int mode) throws InterruptedException {
		int held = lock.acquire(0, 10, heldMode);
		CountDownLatch acquired = new CountDownLatch(1);
		new Thread(() -> {
			lock.acquire(10, 20, mode);
			acquired.countDown();
		}).start();
		// No acquire within 300 ms is taken to mean the thread is blocked; after the release it
		// has up to 5 s to get through.
		assertFalse(acquired.await(300, TimeUnit.MILLISECONDS));
		assertTrue(lock.release(held, 0, 10));
		assertTrue(acquired.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void releaseOfAnUnknownIntervalOrIdFails() {
		int id = lock.acquire(0, 10, IntervalLock.WRITE);
		// Each of these fails: [0, 11] is not the acquired interval, id + 1 is not the acquired
		// id, and the last is a second release.
		assertFalse(lock.release(id, 0, 11));
		assertFalse(lock.release(id + 1, 0, 10));
		assertTrue(lock.release(id, 0, 10));
		assertFalse(lock.release(id, 0, 10));
	}
}
