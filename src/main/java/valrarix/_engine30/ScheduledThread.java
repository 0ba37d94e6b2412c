/*
 * Base thread that calls scheduledRun at a fixed rate given in hertz, passing the nanoseconds
 * since the previous call, and sleeps out whatever is left of each interval. pause(true) blocks
 * the loop on scheduleLock until pause(false) or finish notifies it.
 */
package valrarix._engine30;

public abstract class ScheduledThread extends Thread {

	private volatile boolean finished = false;
	private volatile boolean paused = false;
	private double scheduleIntervalS;
	private long scheduleIntervalNS;
	private final Object scheduleLock = new Object();

	public ScheduledThread(String name, double frequencyHz) {
		super(name);
		setScheduleFrequency(frequencyHz);
	}

	public void pause(boolean doPause) {
		if(doPause != paused) {
			paused = doPause;
			if(!paused) {
				resumeSchedule();
			}
		}
	}

	public void setScheduleFrequency(double frequencyHz) {
		scheduleIntervalS = 1.0 / frequencyHz;
		scheduleIntervalNS = (long)(scheduleIntervalS*1e9);
	}

	public double getScheduleFrequency() {
		return 1.0 / scheduleIntervalS;
	}

	public final void run() {

		// Both flags are reset when the thread starts, so a pause requested before start has no
		// effect.
		finished = false;
		paused = false;

		long timePreviousNS = System.nanoTime();

		while(!finished) {
			while(paused) {
				suspendSchedule();
			}

			long timeCurrentNS = System.nanoTime();
			long timeDeltaNS = timeCurrentNS - timePreviousNS;
			timePreviousNS = timeCurrentNS;
			
			scheduledRun(timeDeltaNS);

			// sleep out the rest of the interval
			long sleepInNanos = scheduleIntervalNS - (System.nanoTime() - timePreviousNS);
			// Integer division truncates: at 60 Hz the interval is 16,666,666 ns, and a 5 ms
			// scheduledRun leaves 11,666,666 ns, which gives a sleep of 11 ms.
			long sleepInMillis = sleepInNanos / 1000000;
			if(sleepInMillis > 0 && !finished) {
				try {
					sleep(sleepInMillis);
				}
				catch(InterruptedException e) {}
			}
		}
	}

	public synchronized void finish() {
		// pause(false) wakes a paused loop so it can see the flag before join waits for it.
		finished = true;
		pause(false);
		try { join(); }
		catch(InterruptedException e) {}
	}
	
	protected abstract void scheduledRun(long timeDeltaNS);

	private final void suspendSchedule() {
		try {
			synchronized(scheduleLock) {
				// Checked under the lock that resumeSchedule notifies under, so a resume that lands
				// just before the wait is not missed.
				if(paused) {
					scheduleLock.wait();
				}
			}
		}
		catch(InterruptedException e) {}
	}

	private final void resumeSchedule() {
		synchronized(scheduleLock) {
			scheduleLock.notifyAll();
		}
	}
}
