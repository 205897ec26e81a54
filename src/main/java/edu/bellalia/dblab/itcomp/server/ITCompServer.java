/*
 * Static entry point that passes interval-tree calls to one shared TreeHandler and lease calls to
 * one shared LockHandler, with no logic of its own. Tree calls use pId to pick a partition tree
 * that records which cached keys belong to each range. Lease calls pass the range, pId and mode or
 * sid through unchanged. Both handlers are static, so every caller shares the same state.
 */
package edu.bellalia.dblab.itcomp.server;

import edu.bellalia.dblab.intervaltree.IntervalData;

import java.util.List;

/**
 * Host of the IT compensation for the leases of I-Cache.
 */
public class ITCompServer {

	// ////////////////////////////////////////////////////////////
	// Interval Tree Related functions
	// ////////////////////////////////////////////////////////////
	private static TreeHandler treeHandler = new TreeHandler();
	/**
	 * Created once, so acquire and release both reach the same handler.
	 */
	private static LockHandler lockHandler = new LockHandler();

	public static boolean insertInterval(long x, long y, int pId, String cachedKey) {
		return treeHandler.insertInterval(x, y, pId, cachedKey);
	}

	public static List<IntervalData> overlappers(long x, long y, int pId) {
		return treeHandler.overlappers(x, y, pId);
	}

	public static IntervalData deleteInterval(long x, long y, int pId) {
		return treeHandler.deleteInterval(x, y, pId);
	}

	// ////////////////////////////////////////////////////////////
	// Interval Lock Related functions
	// ////////////////////////////////////////////////////////////
	public static int acquireLeaseOnRange(long a, long b, int pId, int mode) {
		return lockHandler.acquireLeaseOnRange(a, b, pId, mode);
	}

	public static boolean releaseLeaseOnRange(long a, long b, int pId, int sid) {
		return lockHandler.releaseLeaseOnRange(a, b, pId, sid);
	}
}
