/*
 * Holds one partition's interval lock, built with MAX_PERMITS and used only through acquire and
 * release, with long bounds cast to int.
 */
package edu.bellalia.dblab.itcomp.server;

import edu.bellalia.dblab.intervallock.IntervalLock;

public class LockPartition extends Partition {
	private static final int MAX_PERMITS = 1000;
	private IntervalLock intervalLock;

	public LockPartition() {
		intervalLock = new IntervalLock(MAX_PERMITS);
	}

	public int acquire(long a, long b, int mode) {
		return intervalLock.acquire((int) a, (int) b, mode);
	}

	/**
	 * IntervalLock.release takes sid first, so the arguments are reordered here.
	 */
	public boolean release(long a, long b, int sid) {
		return intervalLock.release(sid, (int) a, (int) b);
	}
}
