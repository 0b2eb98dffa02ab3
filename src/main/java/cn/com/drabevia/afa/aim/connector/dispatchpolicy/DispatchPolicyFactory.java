/*
 * Maps a policy name to a new IDispatchPolicy, and holds the empty-list check that both policies
 * run before they pick a server.
 */
package cn.com.drabevia.afa.aim.connector.dispatchpolicy;

import cn.com.drabevia.afa.aim.connector.AimConnetorException;
import cn.com.drabevia.afa.aim.connector.util.URL;

import java.io.IOException;
import java.util.List;

/**
 * 调度策略工厂
 */
public final class DispatchPolicyFactory {
	/**
	 * Names are matched exactly with equals, so "RoundRobin" or "RANDOM" is rejected as unknown.
	 */
	private static final String ROUND_ROBIN = "roundrobin";
	private static final String RANDOM = "random";

	private DispatchPolicyFactory() {
	}

	/**
	 * A null or empty name gives round robin.
	 */
	public static IDispatchPolicy getDispatchPolicy(String name) throws AimConnetorException {
		if (name == null || name.isEmpty() || ROUND_ROBIN.equals(name)) {
			return new RoundRobinDispatchPolicy();
		}
		if (RANDOM.equals(name)) {
			return new RandomDispatchPolicy();
		}
		throw new AimConnetorException("Unknown dispatch policy: " + name);
	}

	/**
	 * Both policies call this first, so an empty list gives an IOException rather than nextInt(0)
	 * failing in the random policy or a modulo by zero in round robin.
	 */
	static void checkUrls(List<URL> urls) throws IOException {
		if (urls.isEmpty()) {
			throw new IOException("No AIM server is connected");
		}
	}
}
