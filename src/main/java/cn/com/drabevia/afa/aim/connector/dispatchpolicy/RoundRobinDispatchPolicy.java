/*
 * Cycles through the connected list with one counter per policy instance, which concurrent callers
 * share safely.
 */
package cn.com.drabevia.afa.aim.connector.dispatchpolicy;

import cn.com.drabevia.afa.aim.connector.util.URL;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 轮询调度策略: takes the servers in turn.
 */
public class RoundRobinDispatchPolicy implements IDispatchPolicy {
	private final AtomicInteger counter = new AtomicInteger(0);

	@Override
	public URL selectUrl(List<URL> urls) throws IOException {
		DispatchPolicyFactory.checkUrls(urls);
		// The mask clears the sign bit once the counter wraps past Integer.MAX_VALUE; for example,
		// MIN_VALUE & MAX_VALUE is 0, so the index never goes negative.
		return urls.get((counter.getAndIncrement() & Integer.MAX_VALUE) % urls.size());
	}
}
