/*
 * Wraps one IntervalTree whose entries carry the cached keys for an interval, casting long bounds
 * to int on every call.
 */
package edu.bellalia.dblab.itcomp.server;

import edu.bellalia.dblab.intervaltree.Interval1D;
import edu.bellalia.dblab.intervaltree.IntervalData;
import edu.bellalia.dblab.intervaltree.IntervalTree;

import java.util.List;

public class TreePartition extends Partition {
	IntervalTree tree;

	public TreePartition() {
		tree = new IntervalTree();
	}

	/**
	 * Always returns true. Inserting (5, 9, "k1") and then (5, 9, "k2") leaves one node that holds
	 * both keys, not two nodes.
	 */
	public boolean insert(long x, long y, String cachedKey) {
		Interval1D i = new Interval1D((int) x, (int) y);
		IntervalData data = new IntervalData(i);
		data.addKey(cachedKey);

		IntervalData oldData = tree.insert(data);
		if (oldData != null) {
			// There was a Interval with (x, y) already. So we should update it
			// with new info.
			oldData.addKey(cachedKey);
		}
		return true;
	}

	public List<IntervalData> overlappers(long x, long y) {
		return tree.searchAll(new Interval1D((int) x, (int) y));
	}

	/**
	 * Returns whatever IntervalTree.remove gives back for the exact interval (x, y).
	 */
	public IntervalData delete(long x, long y) {
		return tree.remove(new Interval1D((int) x, (int) y));
	}
}
