package edu.bellalia.dblab.intervaltree;

import java.util.LinkedList;
import java.util.List;

/**
 * Interval search tree: a binary search tree of {@link Node}s ordered by
 * interval. Each node keeps the size of its subtree (N) and the largest
 * endpoint in it (max), which lets a search skip the subtrees that cannot
 * intersect.
 */
public class IntervalST<Value> {

	private Node<Value> root;

	/**
	 * Adds the interval with its value. When an equal interval is already in
	 * the tree, its value is returned and nothing changes; else null.
	 */
	public Value insert(Interval1D interval, Value value) {
		Node<Value> found = getNode(interval);
		if (found != null) {
			return found.value;
		}
		root = insert(root, new Node<Value>(interval, value));
		return null;
	}

	private Node<Value> insert(Node<Value> x, Node<Value> node) {
		if (x == null) {
			return node;
		}
		if (node.interval.compareTo(x.interval) < 0) {
			x.left = insert(x.left, node);
		} else {
			x.right = insert(x.right, node);
		}
		fix(x);
		return x;
	}

	/**
	 * @return the value under exactly that interval, or null
	 */
	public Value get(Interval1D interval) {
		Node<Value> x = getNode(interval);
		return x == null ? null : x.value;
	}

	private Node<Value> getNode(Interval1D interval) {
		Node<Value> x = root;
		while (x != null) {
			int cmp = interval.compareTo(x.interval);
			if (cmp == 0) {
				return x;
			}
			x = cmp < 0 ? x.left : x.right;
		}
		return null;
	}

	/**
	 * Removes exactly that interval.
	 *
	 * @return its value, or null when it is absent
	 */
	public Value remove(Interval1D interval) {
		Node<Value> found = getNode(interval);
		if (found == null) {
			return null;
		}
		Value value = found.value;
		root = remove(root, interval);
		return value;
	}

	/**
	 * @return true if that interval was there and is removed
	 */
	public boolean delete(Interval1D interval) {
		if (getNode(interval) == null) {
			return false;
		}
		root = remove(root, interval);
		return true;
	}

	// the interval is in the subtree of x
	private Node<Value> remove(Node<Value> x, Interval1D interval) {
		int cmp = interval.compareTo(x.interval);
		if (cmp < 0) {
			x.left = remove(x.left, interval);
		} else if (cmp > 0) {
			x.right = remove(x.right, interval);
		} else if (x.left == null) {
			return x.right;
		} else if (x.right == null) {
			return x.left;
		} else {
			// take the place of the smallest interval of the right subtree
			Node<Value> next = x.right;
			while (next.left != null) {
				next = next.left;
			}
			x.interval = next.interval;
			x.value = next.value;
			x.right = remove(x.right, next.interval);
		}
		fix(x);
		return x;
	}

	/**
	 * @return the values of every interval that intersects the given one
	 */
	public List<Value> searchAll(Interval1D interval) {
		List<Value> list = new LinkedList<Value>();
		searchAll(root, interval, list);
		return list;
	}

	private void searchAll(Node<Value> x, Interval1D interval, List<Value> list) {
		if (x == null || x.max < interval.min) {
			return;
		}
		searchAll(x.left, interval, list);
		if (x.interval.intersects(interval)) {
			list.add(x.value);
		}
		// the right subtree starts at x.interval.min or later
		if (x.interval.min <= interval.max) {
			searchAll(x.right, interval, list);
		}
	}

	/**
	 * @return every value, in the order of their intervals
	 */
	public Iterable<Value> getAll() {
		return searchAll(new Interval1D(Integer.MIN_VALUE, Integer.MAX_VALUE));
	}

	public int size() {
		return size(root);
	}

	private int size(Node<Value> x) {
		return x == null ? 0 : x.N;
	}

	private void fix(Node<Value> x) {
		x.N = 1 + size(x.left) + size(x.right);
		x.max = x.interval.max;
		if (x.left != null && x.left.max > x.max) {
			x.max = x.left.max;
		}
		if (x.right != null && x.right.max > x.max) {
			x.max = x.right.max;
		}
	}
}
