package oracle.goldengate.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ScheduledJob {

	private final static Logger logger =
		     LoggerFactory.getLogger(ScheduledJob.class);
	
	/**
	 * One thread, so runs never overlap; a slow execute delays the following fixed-rate runs.
	 */
	private final ScheduledExecutorService scheduler = Executors
			.newScheduledThreadPool(1);
	/**
	 * Null when nothing is scheduled; it is never used to cancel. The executor is shut down at once
	 * unless a periodic run is scheduled, so its thread ends after the single run, if any.
	 */
	private final ScheduledFuture<?> handle;

	private long initDelay; // these are fixed and *not* protected (synchronized)
	private long period;

	public abstract void execute();

	private long count;

	/**
	 * Both values are seconds; the repeat period is used as the fixed rate.
	 */
	public ScheduledJob(long initDelay_secs, long repeat_period) {
		this.initDelay = initDelay_secs;
		this.period = repeat_period;

		Runnable task = new Runnable() {
			public void run() {
				// Updated only by the single scheduler thread.
				count++;
				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuilder("ScheduledJob executing... count = ").append
							(count).toString());
				}
				// An exception thrown by execute cancels all later periodic runs without notice.
				execute();
			}
		};
		// With both zero nothing runs; an initial delay alone gives a single run.
		if ((this.period == 0) && (this.initDelay == 0)) { // nothing to schedule
			this.handle = null;
		} else if (this.period == 0) { // periodic execution is disabled
			this.handle = this.scheduler.schedule(task, initDelay, TimeUnit.SECONDS);
		} else { // normal case
			this.handle = this.scheduler.scheduleAtFixedRate(task, initDelay,
					repeat_period, TimeUnit.SECONDS);
		}
		if (this.period == 0) {
			this.scheduler.shutdown();	// a delayed single run still takes place
		}
	}

}
