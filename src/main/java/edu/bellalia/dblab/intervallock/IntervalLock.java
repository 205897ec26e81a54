/*
 * Range lock over integer intervals with reader and writer modes. acquire registers a new
 * zero-permit semaphore on the tree entry for its interval, then blocks on the semaphores of
 * overlapping holders that conflict with it. release removes that entry's lock and frees the
 * waiters by releasing permits on its semaphore. Tree changes happen only while the binary
 * semaphore treeLock is held, and the waiting happens after it is dropped, so releasers can still
 * get in. Callers must pass release the sid returned by acquire, with the same bounds.
 */
package edu.bellalia.dblab.intervallock;

import edu.bellalia.dblab.intervaltree.Interval1D;
import edu.bellalia.dblab.intervaltree.IntervalST;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class IntervalLock {

	public IntervalST<SemaphoreInterval> tree;
	private Semaphore treeLock;
	/**
	 * Number of permits handed out by release; each waiter takes one, so a single release lets up
	 * to this many blocked acquirers through.
	 */
	private int maxPermits;
	
	public static final int READ = 0;
	public static final int WRITE = 1;
	
	public IntervalLock(int maxPermits) {
		tree = new IntervalST<SemaphoreInterval>();
		treeLock = new Semaphore(1);
		this.maxPermits = maxPermits;
	}
	
	public int getMaxPermits() {
		return maxPermits;
	}

	public void setMaxPermits(int maxPermits) {
		this.maxPermits = maxPermits;
	}
	
	public int acquire(int start, int end, int mode) {	
		SemaphoreInterval si = new SemaphoreInterval(start, end, mode);
		Set<Lock> semaphores = new HashSet<Lock>();

		// Critical section to handle interval tree
		try {
			treeLock.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace(System.out);
			System.exit(-1);
		}

		Iterable<SemaphoreInterval> overlappers = tree.searchAll(si.getInterval());
		for (SemaphoreInterval i : overlappers) {
			if (i == null) {
				System.out.println("Error: Getting a null interval");
				System.exit(-1);
			}
			
			// READ waits only on overlapping WRITE holders, so readers share a range; WRITE waits
			// on every overlapping holder.
			switch (mode) {
			case READ:
				for (Lock s : i.getLocks()) {
					if (s.getMode() == WRITE) {
						semaphores.add(s);
					}
				}
				break;

			case WRITE:
				semaphores.addAll(i.getLocks());
				break;
			}
		}
		// When insert returns non-null, the new lock is attached to the returned entry rather than
		// to si.
		SemaphoreInterval result = tree.insert(si.getInterval(), si);
		if (result != null) {
			si = result;
		}
		
		// Create a new semaphore, acquisition of this semaphore will be performed later
		Semaphore mySemaphore = new Semaphore(0);
		Lock myLock = new Lock(mySemaphore, mode);
		// The lock is registered before treeLock is dropped, so later overlapping acquirers will
		// wait on it. The sid is unique only within this entry.
		int sid = si.addLock(myLock);

		treeLock.release();	// End of critical section
		
		// Start acquiring locks
		for (Lock s : semaphores) {
			try {
				s.getSemaphore().acquire();
			} catch (InterruptedException e) {
				e.printStackTrace(System.out);
				System.exit(-1);
			}
		}

		return sid;
	}
	
	public boolean release(int sid, int start, int end) {
		/*
		 * Remove semaphore from the node. If node doesn't have any semaphore
		 * attached to it then remove node as well
		 */
		try {
			treeLock.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace(System.out);
			System.exit(-1);
		}
		SemaphoreInterval n = tree.get(new Interval1D(start, end));
		if (n == null) {
			System.out.println("Error: Interval not exist can't release it");
			treeLock.release();
			return false;
		}
		
		Lock lock = n.removeLock(sid);
		if (lock == null) {
			System.out.println("Error: Semaphore not exist can't release it");
			treeLock.release();
			return false;
		}

		if (n.getLocks().size() == 0) {
			boolean success = tree.delete(n.getInterval());
			if (!success) {
				System.out.println("Error: Cannot remove an interval.");
				treeLock.release();
				return false;
			}
		}
		treeLock.release();	// End of critical section

		// This happens outside the critical section. For example, with maxPermits 2, two threads
		// blocked on this semaphore each take one permit and proceed.
		lock.getSemaphore().release(maxPermits);
		return true;
	}
}
