package edu.bellalia.dblab.itcomp.client;

import edu.bellalia.dblab.intervallock.IntervalLock;
import edu.bellalia.dblab.intervaltree.IntervalData;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

/**
 * Example of the library: starts the ITComp node of the given index and calls
 * each of its jobs.
 * 
 * Usage: ITCompExample index host:port [host:port ...]
 */
public class ITCompExample {

	public static void main(String[] args) throws IOException {
		int index = Integer.parseInt(args[0]);
		String[] nodes = Arrays.copyOfRange(args, 1, args.length);

		// a domain of 100 values in 4 partitions of 25, 2 partitions a node
		ITComp itcomp = new ITComp(index, 100, 4, 2, nodes);

		System.out.println("insertInterval [10, 20] key1: " + itcomp.insertInterval(10, 20, "key1"));
		System.out.println("insertInterval [20, 40] key2: " + itcomp.insertInterval(20, 40, "key2"));
		for (IntervalData data : itcomp.overlappers(15, 20)) {
			System.out.println("overlappers [15, 20]: " + data + " " + data.getKeys());
		}
		System.out.println("deleteInterval [10, 20]: " + itcomp.deleteInterval(10, 20));

		Map<Integer, Integer> leases = itcomp.acquireLeaseOnRange(0, 30, IntervalLock.WRITE);
		System.out.println("acquireLeaseOnRange [0, 30]: " + leases);
		System.out.println("releaseLeaseOnRange [0, 30]: " + itcomp.releaseLeaseOnRange(leases, 0, 30));

		System.out.println("insertInterval [40, 30] key3: " + itcomp.insertInterval(40, 30, "key3"));
		itcomp.shutdown();
	}

}
