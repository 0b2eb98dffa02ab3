/*
 * Creates threads named prefix-1, prefix-2 and so on, counted separately for each factory, all
 * with the daemon flag given when the factory was built; the one-argument constructor makes
 * non-daemon threads.
 */
package cn.com.drabevia.afa.aim.connector.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程工厂, names its threads prefix-1, prefix-2, ...
 */
public class NamedThreadFactory implements ThreadFactory {
	/**
	 * Atomic, so threads created at the same time still get distinct numbers.
	 */
	private final AtomicInteger threadNumber = new AtomicInteger(1);
	private final String prefix;
	private final boolean daemon;

	public NamedThreadFactory(String prefix) {
		this(prefix, false);
	}

	public NamedThreadFactory(String prefix, boolean daemon) {
		this.prefix = prefix;
		this.daemon = daemon;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		Thread thread = new Thread(runnable, prefix + "-" + threadNumber.getAndIncrement());
		thread.setDaemon(daemon);
		return thread;
	}
}
