package edu.bellalia.dblab.itcomp.server;

import java.util.concurrent.ConcurrentHashMap;

public class LockHandler {
	public static ConcurrentHashMap<Integer, LockPartition> lockPartitions = new ConcurrentHashMap<Integer, LockPartition>();

	public int acquireLeaseOnRange(long a, long b, int pId, int mode) {
		LockPartition p = new LockPartition();

		// Putting the lock partition with pId in case it's absent, otherwise
		// picking that lock partition.
		LockPartition oldP = lockPartitions.putIfAbsent(pId, p);
		if (oldP != null) {
			p = oldP;
		}

		return p.acquire(a, b, mode);
	}

	public boolean releaseLeaseOnRange(long a, long b, int pId, int sid) {
		LockPartition p = lockPartitions.get(pId);
		if (p == null) {
			return false;
		} else {
			return p.release(a, b, sid);
		}
	}
}
