/*
 * Wraps an IntervalST of IntervalData and runs each insert, remove, search and lookup inside a
 * synchronized block on the tree, so calls made through this class do not interleave. Code that
 * uses the public tree field directly bypasses that monitor.
 */
package edu.bellalia.dblab.intervaltree;

import java.util.List;

public class IntervalTree {

	public IntervalST<IntervalData> tree;
	
	public IntervalTree() {
		tree = new IntervalST<IntervalData>();
	}
	
	public IntervalData insert(IntervalData i) {
		IntervalData data;
		synchronized (tree) {
			// The key is the data's own interval, so lookups by that interval find it.
			data = tree.insert(i.getInterval(), i);
		}
		return data;
		
	}
	
	public IntervalData remove(Interval1D i) {
		IntervalData data; 
		synchronized(tree) {
			data=tree.remove(i);
		}
		return data;
	}
	
	public List<IntervalData> searchAll(Interval1D i) {
		List<IntervalData> data;
		synchronized(tree) {
			data=tree.searchAll(i);
		}
		return data;
	
	}
	
	public Iterable<IntervalData> getAll() {
		Iterable<IntervalData> data;
		synchronized(tree) {
			data=tree.getAll();
		}
		return data;
		
	}
	
	public IntervalData get(IntervalData i) {
		IntervalData data; 
		synchronized (tree) {
			data = tree.get(i.getInterval());
		}
		return data;
	}

}
