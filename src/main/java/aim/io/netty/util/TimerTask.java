package aim.io.netty.util;

/**
 * A task which is executed after the delay specified with
 * {@link Timer#newTimeout(TimerTask, long, java.util.concurrent.TimeUnit)}.
 */
public interface TimerTask {
	/**
	 * Execute after the delay specified with
	 * {@link Timer#newTimeout(TimerTask, long, java.util.concurrent.TimeUnit)}.
	 * 
	 * @param timeout
	 *            a handle which is associated with this task
	 */
	void run(Timeout timeout) throws Exception;
}
