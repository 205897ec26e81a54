/*
 * One tree entry: an interval plus the locks currently held or awaited on exactly that range,
 * keyed by ids handed out by addLock. Ordering delegates to the interval.
 */
package edu.bellalia.dblab.intervallock;

import edu.bellalia.dblab.intervaltree.Interval1D;

import java.util.Collection;
import java.util.HashMap;

public class SemaphoreInterval implements Comparable<SemaphoreInterval>{

	private Interval1D interval;
	private HashMap<Integer, Lock> locks;
	/**
	 * Pre-incremented, so ids start at 1 and are never reused within this entry.
	 */
	int currId = 0;
	
	public Interval1D getInterval() {
		return interval;
	}

	public void setInterval(Interval1D interval) {
		this.interval = interval;
	}

	public SemaphoreInterval(int start, int end, int mode) {
		locks = new HashMap<Integer, Lock>(1);
		this.interval = new Interval1D(start, end);
	}
	
	@Override
	public int compareTo(SemaphoreInterval o) {
		return this.interval.compareTo(o.interval);
	}
	
	public Collection<Lock> getLocks() {
		return locks.values();
	}
	
	public int addLock(Lock lock) {
		locks.put(++currId, lock);
		return currId;
	}
	
	public Lock removeLock(int sid) {
		return locks.remove(sid);
	}
}
