package edu.bellalia.dblab.intervallock;

import edu.bellalia.dblab.intervaltree.IntervalST;

public class IntervalLockTest {
	public static void main(String[] args) {
		// Each test builds its own lock and waits with sleeps rather than joins.
		test1();
		test2();
		test3();
		test4();
		test5();
	}

	public static void test5() {
		System.out.println("Begin test 5");
		IntervalLock lock = new IntervalLock(1000);

		// T1 -> (2,5) Write 
		// T2 -> (3,6) Write (Should wait for T1) < TIME: 1000 >		
		// T3 -> (4,4) Write (Should wait for T1  && T2) <TIME: 2000 >
		
		Thread[] threads = new Thread[3];

		threads[0] = new Thread(new ExecOps("Thread 0", lock, 2, 5, IntervalLock.WRITE, 5000));
		threads[1] = new Thread(new ExecOps("Thread 1", lock, 3, 6, IntervalLock.WRITE, 5000));
		threads[2] = new Thread(new ExecOps("Thread 2", lock, 4, 4, IntervalLock.WRITE, 5000));
		
		for (Thread thread : threads) {
			thread.start();

			// Give some time for thread to acquire lock
			try {
				// Starting the threads one second apart fixes the acquire order, so (3,6) queues
				// behind (2,5), and (4,4) queues behind both.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// Wait for all threads to finish
		try {
			// Three 5 s write holds run back to back take about 15 s, so 20 s covers them plus the
			// staggered starts.
			Thread.sleep(20000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		System.out.println("Test 5 completed.");
	}

	public static void test4() {
		System.out.println("Begin test 4");
		IntervalLock lock = new IntervalLock(1000);

		// T1 -> (5,7) Write	
		// T2 -> (8,10) Write 
		// T3 -> (6,8) Read (Should wait for both write locks)
		
		Thread[] threads = new Thread[3];

		threads[0] = new Thread(new ExecOps("Thread 0", lock, 5, 7, IntervalLock.WRITE, 5000)); // done after 5 s
		threads[1] = new Thread(new ExecOps("Thread 1", lock, 8, 10, IntervalLock.WRITE, 3000)); // done after 3 s
		threads[2] = new Thread(new ExecOps("Thread 2", lock, 6, 8, IntervalLock.READ, 1000)); // acquire after 5 s and release after 1 s
		
		for (int i = 0; i < 2; i ++) {
			threads[i].start();
		}
		
		// Give some time for thread to acquire lock
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Started one second later, so both writers already hold (5,7) and (8,10), and the read on
		// (6,8) overlaps each of them.
		threads[2].start();
		
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		System.out.println("Test 4 completed.");
	}

	public static void test3() {
		System.out.println("Begin test 3");
		IntervalLock lock = new IntervalLock(1000);

		// T1 -> (5,10) Read
		// T2 -> (5,10) Read
		// T3 -> (6,8) Read
		// T4 -> (7,7) Write (Started after 10 s, once the readers are done)
		
		Thread[] threads = new Thread[4];

		threads[0] = new Thread(new ExecOps("Thread 0", lock, 5, 10, IntervalLock.READ, 5000)); // done after 5 s
		threads[1] = new Thread(new ExecOps("Thread 1", lock, 5, 10, IntervalLock.READ, 3000)); // done after 3 s
		threads[2] = new Thread(new ExecOps("Thread 2", lock, 6, 8, IntervalLock.READ, 7000)); // done after 7 s
		threads[3] = new Thread(new ExecOps("Thread 3", lock, 7, 7, IntervalLock.WRITE, 1000)); // release after 1 s
		
		for (int i = 0; i < 3; i ++) {
			threads[i].start();
		}
		
		// Give some time for thread to acquire lock
		try {
			// Ten seconds is longer than the longest read hold of 7 s, so the write on (7,7)
			// starts only after every reader has released.
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		threads[3].start();
		
		// Wait for thread 3 to finish
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		System.out.println("Test 3 completed.");
	}

	public static void test2() {

	}

	public static void test1() {
		System.out.println("Begin test 1");
	}

	public static void printTree(IntervalST<SemaphoreInterval> tree) {
		// A blank line is printed whether or not the tree is empty.
		if (tree.size() == 0) {
			System.out.println("No interval to show.");
		}
		System.out.println();
	}
}
