package cn.com.drabevia.afa.aim.connector.future;

import java.util.concurrent.ExecutionException;

/**
 * 异步调用的结果
 */
public interface IFuture {
	/**
	 * Waits for the result. A failure is thrown as an ExecutionException carrying its cause.
	 */
	<T> T get() throws InterruptedException, ExecutionException;

	/**
	 * Cancels a pending call. Returns false once the call has completed.
	 */
	boolean cancel();
}
