/*
 * Holds one result that is set only once: complete() guards the fields with a compare-and-set, so
 * the first of setSuccess, setFailure or cancel wins and later calls return false. The latch opens
 * after the fields are written. Both get methods wait on the latch, then report() turns the stored
 * state into a value, a CancellationException or an ExecutionException.
 */
package cn.com.drabevia.afa.aim.connector.future;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A future completed once, by setSuccess, setFailure or cancel; the first completion wins.
 */
public abstract class AbstractFuture implements IFuture {
	/**
	 * This flag makes one caller the winner; the latch alone cannot, because countDown on an open
	 * latch still returns quietly.
	 */
	private final AtomicBoolean completed = new AtomicBoolean(false);
	private final CountDownLatch done = new CountDownLatch(1);
	private volatile Object result;
	private volatile Throwable cause;
	private volatile boolean cancelled;

	@Override
	public <T> T get() throws InterruptedException, ExecutionException {
		done.await();
		return report();
	}

	public <T> T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		if (!done.await(timeout, unit)) {
			throw new TimeoutException();
		}
		return report();
	}

	@Override
	public boolean cancel() {
		return complete(null, null, true);
	}

	public boolean isDone() {
		// True after any of the three completions, cancellation included.
		return done.getCount() == 0;
	}

	protected boolean setSuccess(Object result) {
		return complete(result, null, false);
	}

	protected boolean setFailure(Throwable cause) {
		return complete(null, cause, false);
	}

	private boolean complete(Object result, Throwable cause, boolean cancelled) {
		if (!completed.compareAndSet(false, true)) {
			return false;
		}
		// The fields are written before countDown, so a thread leaving await sees them.
		this.result = result;
		this.cause = cause;
		this.cancelled = cancelled;
		done.countDown();
		return true;
	}

	@SuppressWarnings("unchecked")
	private <T> T report() throws ExecutionException {
		// Cancellation is checked first; cancel stores no cause, so order only matters if that
		// changes.
		if (cancelled) {
			throw new CancellationException();
		}
		if (cause != null) {
			throw new ExecutionException(cause);
		}
		// The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
		// assignment, not here.
		return (T) result;
	}
}
