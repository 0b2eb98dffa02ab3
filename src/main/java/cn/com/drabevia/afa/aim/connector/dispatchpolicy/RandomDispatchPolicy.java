/*
 * Picks any connected server with equal chance on each call, after the empty-list check.
 */
package cn.com.drabevia.afa.aim.connector.dispatchpolicy;

import cn.com.drabevia.afa.aim.connector.util.URL;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * 随机调度策略
 */
public class RandomDispatchPolicy implements IDispatchPolicy {

	@Override
	public URL selectUrl(List<URL> urls) throws IOException {
		DispatchPolicyFactory.checkUrls(urls);
		// nextInt(size) yields 0 to size-1, so the index is always inside the list.
		return urls.get(ThreadLocalRandom.current().nextInt(urls.size()));
	}
}
