/*
 * Checks that names map to the right policy class, that unknown names are refused, that round
 * robin goes through the list in order, and that both policies refuse an empty list with an
 * IOException.
 */
package cn.com.drabevia.afa.aim.connector.dispatchpolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.drabevia.afa.aim.connector.AimConnetorException;
import cn.com.drabevia.afa.aim.connector.util.URL;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class DispatchPolicyFactoryTest {

	@Test
	public void namesGivePolicies() throws Exception {
		assertTrue(DispatchPolicyFactory.getDispatchPolicy(null) instanceof RoundRobinDispatchPolicy);
		assertTrue(DispatchPolicyFactory.getDispatchPolicy("") instanceof RoundRobinDispatchPolicy);
		assertTrue(DispatchPolicyFactory.getDispatchPolicy("roundrobin") instanceof RoundRobinDispatchPolicy);
		// null, "" and "roundrobin" all give round robin; only "random" gives the random policy.
		assertTrue(DispatchPolicyFactory.getDispatchPolicy("random") instanceof RandomDispatchPolicy);
		try {
			DispatchPolicyFactory.getDispatchPolicy("fastest");
			fail("accepted an unknown policy");
		} catch (AimConnetorException e) {
			// The error message must name the policy that was refused.
			assertTrue(e.getMessage().contains("fastest"));
		}
	}

	@Test
	public void roundRobinTakesUrlsInTurn() throws Exception {
		List<URL> urls = Arrays.asList(new URL("127.0.0.1", 1), new URL("127.0.0.1", 2));
		IDispatchPolicy policy = DispatchPolicyFactory.getDispatchPolicy("roundrobin");
		// A fresh policy's counter starts at 0, so the picks go 0 % 2 = 0, 1 % 2 = 1, 2 % 2 = 0:
		// the first URL, the second, then the first again.
		assertEquals(urls.get(0), policy.selectUrl(urls));
		assertEquals(urls.get(1), policy.selectUrl(urls));
		assertEquals(urls.get(0), policy.selectUrl(urls));
	}

	@Test
	public void noConnectedServerIsAnIOException() throws Exception {
		for (String name : new String[] { "roundrobin", "random" }) {
			try {
				// An empty list is checked before any index is computed, so each policy throws
				// IOException rather than failing on nextInt(0) or a modulo by zero.
				DispatchPolicyFactory.getDispatchPolicy(name).selectUrl(Collections.<URL>emptyList());
				fail(name + " selected from no server");
			} catch (IOException expected) {
			}
		}
	}
}
