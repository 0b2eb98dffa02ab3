package aim.io.netty.util.concurrent;

import java.util.EventListener;

/**
 * Listen to the result of a {@link Future} The result can either be a success
 * or a failure.
 * 
 * Take care that does not block too long, as this might cause oom errors
 */

public interface GenericFutureListener<F extends Future<?>> extends
		EventListener {
	/**
	 * Called when the {@link Future} is done. Once this method is called, the
	 * result contained in the {@link Future} has been assigned.
	 * 
	 * @param future
	 *            the {@link Future} which is called
	 */
	void operationComplete(F future) throws Exception;
}
