package edu.bellalia.dblab.intervaltree;

public class Node<Value> {
	Interval1D interval; // key
	Value value; // Associated data
	Node<Value> left, right; // left and right subtrees
	int N; // size of subtree rooted at this node
	int max; // max endpoint in subtree rooted at this node

	public Interval1D getInterval() {
		return interval;
	}

	public void setInterval(Interval1D interval) {
		this.interval = interval;
	}

	public Value getValue() {
		return value;
	}

	public void setValue(Value value) {
		this.value = value;
	}

	/**
	 * Initializes a node with the specified interval and associated value. The
	 * left and right subtrees are empty and the subtree count N is 1.
	 */
	public Node(Interval1D interval, Value value) {
		this.interval = interval;
		this.value = value;
		N = 1;
		max = interval.max;
	}
}
