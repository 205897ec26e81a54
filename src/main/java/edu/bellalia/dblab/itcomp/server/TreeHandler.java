/*
 * Keeps one TreePartition per pId. Inserts create the partition on first use, while queries and
 * deletes only look one up.
 */
package edu.bellalia.dblab.itcomp.server;

import edu.bellalia.dblab.intervaltree.IntervalData;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class TreeHandler {
	/**
	 * Static, so all instances share one map. The concurrent map lets parallel inserts for a new
	 * pId settle on a single partition.
	 */
	public static ConcurrentHashMap<Integer, TreePartition> treePartitions = new ConcurrentHashMap<Integer, TreePartition>();

	public boolean insertInterval(long x, long y, int pId, String cachedKey) {
		// Built ahead of time and thrown away if a partition for pId already exists.
		TreePartition tp = new TreePartition();

		// Putting the tree with pId in case it's absent, otherwise picking that
		// tree.
		TreePartition oldTp = treePartitions.putIfAbsent(pId, tp);
		if (oldTp != null) {
			tp = oldTp;
		}

		return tp.insert(x, y, cachedKey);
	}

	public List<IntervalData> overlappers(long x, long y, int pId) {
		TreePartition tp = treePartitions.get(pId);
		// With no partition for this pId, nothing was inserted under it, so the result is an empty
		// list.
		if (tp == null) {
			return new LinkedList<IntervalData>();
		}
		return tp.overlappers(x, y);
	}

	public IntervalData deleteInterval(long x, long y, int pId) {
		TreePartition tp = treePartitions.get(pId);
		if (tp == null) {
			return null;
		}
		return tp.delete(x, y);
	}
}
