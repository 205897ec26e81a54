/*
 * Pairs the semaphore that waiters block on with the READ or WRITE mode of the holder that owns
 * it; IntervalLock uses that mode to decide who must wait on it.
 */
package edu.bellalia.dblab.intervallock;

import java.util.concurrent.Semaphore;

public class Lock {

	private Semaphore semaphore;
	private int mode;
	private int id;
	
	public Semaphore getSemaphore() {
		return semaphore;
	}

	public void setSemaphore(Semaphore semaphore) {
		this.semaphore = semaphore;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public Lock(Semaphore s, int m) {
		semaphore = s;
		mode = m;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	
}
