/*
 * Simulates one client of IntervalLock on its own thread: it takes the [start, end] range in the
 * given mode, holds it for duration milliseconds, then releases it, logging each step under its
 * name.
 */
package edu.bellalia.dblab.intervallock;

class ExecOps implements Runnable {

	private int start;
	private int end;
	private int mode;
	private int duration;
	private String name;
	private IntervalLock lock;

	public ExecOps(String name, IntervalLock lock, int start, int end, int mode, int duration) {
		this.name = name;
		this.start = start;
		this.end = end;
		this.mode = mode;
		this.duration = duration;
		this.lock = lock;
	}
	
	@Override
	public void run() {

		System.out.println(name + " acquiring lock...");
		int sid = lock.acquire(start, end, mode);
		System.out.println(name + " acquired lock.");

		try {
			Thread.sleep(duration);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Runs even if the sleep was interrupted; the sid together with the same bounds locates
		// the lock to remove.
		lock.release(sid, start, end);
		System.out.println(name + " released lock.");
	}
}
