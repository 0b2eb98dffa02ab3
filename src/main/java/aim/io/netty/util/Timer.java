package aim.io.netty.util;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Schedules one-shot TimerTasks, giving each its own Timeout handle. stop cancels every task that
 * has not run yet and returns those handles.
 */
public interface Timer {
	/**
	 * Schedules the specified {@link TimerTask} for one-time execution after
	 * the specified delay.
	 * 
	 * @return a handle which is associated with the specified task
	 */
	Timeout newTimeout(TimerTask task, long delay, TimeUnit unit);

	 /**
     * Releases all resources acquired by this {@link Timer} and cancels all
     * tasks which were scheduled but not executed yet.
     *
     * @return the handles associated with the tasks which were canceled by
     *         this method
     */
    Set<Timeout> stop();
}
