/*
 * Tests AimConnector and DefaultConnector over loopback against AimServer instances and against
 * rawPeer, a socket peer that acknowledges registration and then answers nothing. Each test
 * registers its servers and peers through server() and rawPeer() so that tearDown closes them, and
 * stores its working connector in the connector field so tearDown destroys it. Listener records
 * each server-started call in heard. awaitFrame lets a test wait for one kind of frame while
 * skipping heartbeats and other traffic. assertNewIoThreadsEnd checks that a failed construction
 * leaves no Connector-IoWorker thread running.
 */
package cn.com.drabevia.afa.aim.connector.aim.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import aim.io.netty.channel.EventLoopGroup;
import aim.io.netty.channel.nio.NioEventLoopGroup;
import aim.stub.AimServer;
import aim.stub.AimServer.Frame;

import cn.com.drabevia.afa.aim.connector.AimConnetorException;
import cn.com.drabevia.afa.aim.connector.AppHandlerException;
import cn.com.drabevia.afa.aim.connector.IProtocolListener;
import cn.com.drabevia.afa.aim.connector.aim.ProtocolType;
import cn.com.drabevia.afa.aim.connector.util.URL;

import com.aim.alibaba.fastjson.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Test;

/**
 * Each job of AimConnector, as TestAgent uses it, against AIM server stand-ins on free ports.
 */
public class AimConnectorTest {
	/**
	 * Server-started message kinds; each must come back as the matching KIND_ACK_OK and be
	 * recorded by Listener under the same name.
	 */
	private static final String[] KINDS = { "deploy", "request", "report", "control" };
	/**
	 * Written once by rawPeer one second after the first registration in
	 * failingLinkLeavesDispatchUntilItReconnects.
	 */
	private static final byte[] BAD_MAGIC = { 0, 0, 0, (byte) 171, 'B', 'A', 'D', 1 };

	private final List<AimServer> servers = new ArrayList<AimServer>();
	private final List<ServerSocket> peers = new ArrayList<ServerSocket>();
	/**
	 * Listener adds one line per call here; tests poll it in call order.
	 */
	private final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
	/**
	 * Left null by tests whose construction is expected to fail, so tearDown destroys only a
	 * connector that was built.
	 */
	private AimConnector connector;

	/**
	 * AimServer.close waits for its acceptor thread, so each port is free again when the next test
	 * starts.
	 */
	@After
	public void tearDown() throws IOException {
		if (connector != null) {
			connector.destroy();
		}
		for (AimServer server : servers) {
			server.close();
		}
		for (ServerSocket peer : peers) {
			peer.close();
		}
	}

	/**
	 * Every listed server must get a mode-0 REGISTER carrying the agent name, mc and tc that
	 * connect() passes.
	 */
	@Test
	public void connectsAndRegistersWithEveryServer() throws Exception {
		AimServer first = server(0);
		AimServer second = server(0);
		connector = connect(0, first.getPort(), second.getPort());
		for (AimServer server : servers) {
			Frame register = awaitFrame(server, ProtocolType.REGISTER, 0);
			assertEquals("Agent0", register.from);
			assertEquals("app001", register.mc);
			assertEquals("trade001", register.tc);
		}

		// A third server is started only to obtain a free port and is closed right away, so
		// nothing listens there.
		int closedPort = server(0).getPort();
		servers.remove(2).close();
		// Snapshot of the live threads, so that only IO threads started by the failed construction
		// are checked afterwards.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		try {
			connect(0, closedPort);
			fail("connected to no server");
		} catch (AimConnetorException expected) {
		}
		assertNewIoThreadsEnd(before);
	}

	/**
	 * Two DefaultConnectors share one event loop group; destroying the first must leave the group
	 * running for the second. The test created the group, so it shuts the group down itself in
	 * finally.
	 */
	@Test
	public void destroyingOneConnectorLeavesTheSharedGroupToTheOthers() throws Exception {
		URL url = new URL("127.0.0.1", server(0).getPort());
		EventLoopGroup group = new NioEventLoopGroup(1);
		try {
			DefaultConnector first = new DefaultConnector(url, "Agent0", "app001", "trade001", group, 0, new Listener());
			DefaultConnector second = new DefaultConnector(url, "Agent1", "app001", "trade001", group, 0, new Listener());
			first.connect();
			second.connect();
			first.destroy();
			assertFalse("the shared group is shutting down", group.isShuttingDown());
			JSONObject data = json("key0", "value0");
			// AimServer replies to a REQUEST with its own body, so the future yields the data that
			// was sent.
			assertEquals(data, second.invoke("app001", "trade001", ProtocolType.REQUEST, (byte) 1, data, "toDevice", 5000, 1).get());
			second.destroy();
		} finally {
			group.shutdownGracefully();
		}
	}

	/**
	 * The overloads with the device before the body block and return the reply body; the overloads
	 * with the body before the device return a future. AimServer echoes each body, so every call
	 * must give back data.
	 */
	@Test
	public void sendsEachKindAndReturnsTheReplyBody() throws Exception {
		server(0);
		connector = connect(0, servers.get(0).getPort());
		JSONObject data = json("key0", "value0");
		assertEquals(data, connector.request("app001", "trade001", (byte) 1, "toDevice", data, 5000));
		assertEquals(data, connector.report("app001", "trade001", (byte) 1, "toDevice", data, 5000));
		assertEquals(data, connector.deploy("app001", "trade001", (byte) 1, "toDevice", data, 5000));
		assertEquals(data, connector.control("app001", "trade001", (byte) 1, "toDevice", data, 5000));
		assertEquals(data, connector.request("app001", "trade001", (byte) 1, data, "toDevice", 5000).get());
		assertEquals(data, connector.report("app001", "trade001", (byte) 1, data, "toDevice", 5000).get());
		assertEquals(data, connector.deploy("app001", "trade001", (byte) 1, data, "toDevice", 5000).get());
		assertEquals(data, connector.control("app001", "trade001", (byte) 1, data, "toDevice", 5000).get());
	}

	@Test(expected = TimeoutException.class)
	public void peerThatNeverAnswersTimesOut() throws Exception {
		// The peer acknowledges REGISTER but never answers a REQUEST, so the 500 ms request has to
		// end in TimeoutException.
		int port = rawPeer(ProtocolType.REGISTER_ACK_OK, new byte[0], new LinkedBlockingQueue<Frame>(),
				new CountDownLatch(1));
		connector = connect(0, port);
		connector.request("app001", "trade001", (byte) 1, "toDevice", json("key0", "value0"), 500);
	}

	@Test
	public void registrationAnsweredWithFailFailsTheConnect() throws Exception {
		// This peer answers REGISTER with REGISTRY_ACK_FAIL, so a connector given only this peer
		// must fail to build.
		int refusing = rawPeer(ProtocolType.REGISTRY_ACK_FAIL, new byte[0], new LinkedBlockingQueue<Frame>(),
				new CountDownLatch(1));
		try {
			connect(0, refusing);
			fail("registered although refused");
		} catch (AimConnetorException expected) {
		}
		// The refusing peer never answers requests, so four replies coming back show that the
		// connector sends nothing to a server that refused it.
		connector = connect(0, refusing, server(0).getPort());
		JSONObject data = json("key0", "value0");
		for (int i = 0; i < 4; i++) {
			assertEquals(data, connector.request("app001", "trade001", (byte) 1, "toDevice", data, 5000));
		}
	}

	@Test
	public void serverStartedMessagesReachTheListenerAndAreAnswered() throws Exception {
		AimServer server = server(0);
		connector = connect(0, server.getPort());
		for (String kind : KINDS) {
			// The server starts each kind towards Agent0 and waits up to 10 s for the answer.
			Frame reply = server.send(kind, "Agent0", "mc1", "tc1", 1, "{\"k\":\"v\"}");
			assertEquals(ProtocolType.valueOf(kind.toUpperCase() + "_ACK_OK").getValue(), reply.protocol);
			assertEquals("{\"k\":\"v\"}", reply.body);
			// Polling without waiting works because the echoed body in the reply can only come
			// from the listener once it has run and recorded the call.
			assertEquals(kind + " mc1 tc1 1 {\"k\":\"v\"}", heard.poll());
		}
		// A body holding "fail" makes Listener throw AppHandlerException, which must come back as
		// CONTROL_ACK_FAIL.
		Frame refused = server.send("control", "Agent0", "mc1", "tc1", 1, "{\"fail\":true}");
		assertEquals(ProtocolType.CONTROL_ACK_FAIL.getValue(), refused.protocol);
	}

	@Test
	public void addAimJoinsTheAnnouncedServer() throws Exception {
		AimServer first = server(0);
		AimServer announced = server(0);
		connector = connect(0, first.getPort());
		awaitFrame(first, ProtocolType.REGISTER, 0);
		// ADD_AIM goes to every device registered with the first server, and the connector must
		// then register with the announced one.
		first.addAim("127.0.0.1", announced.getPort());
		awaitFrame(announced, ProtocolType.REGISTER, 0);
		// The connector takes the server into dispatch only once its REGISTER_ACK_OK is back.
		Frame frame = null;
		// Up to 20 tries 250 ms apart; the loop stops on the first frame the announced server
		// receives, and that frame must be a request.
		for (int i = 0; i < 20 && frame == null; i++) {
			connector.request("app001", "trade001", (byte) 1, "toDevice", json("n", i), 5000);
			frame = announced.nextFrame(250);
		}
		assertEquals(ProtocolType.REQUEST.getValue(), frame.protocol);
	}

	@Test
	public void dispatchPolicySpreadsRequests() throws Exception {
		// Two servers and four requests; each server must then receive two mode-1 REQUEST frames,
		// which needs an even split.
		connector = connect(0, server(0).getPort(), server(0).getPort());
		for (int i = 0; i < 4; i++) {
			connector.request("app001", "trade001", (byte) 1, "toDevice", json("n", i), 5000);
		}
		for (AimServer server : servers) {
			awaitFrame(server, ProtocolType.REQUEST, 1);
			awaitFrame(server, ProtocolType.REQUEST, 1);
		}
		try {
			// An unknown name must be refused by setDispactchPolicy as well as by the constructor
			// below.
			connector.setDispactchPolicy("fastest");
			fail("took an unknown policy");
		} catch (AimConnetorException expected) {
		}
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		try {
			new AimConnector(urls(servers.get(0).getPort()), "Agent0", "app001", "trade001", 0, "fastest", new Listener());
			fail("built with an unknown policy");
		} catch (AimConnetorException expected) {
		}
		// The constructor failed on the policy name, so any IO thread it started must end as well.
		assertNewIoThreadsEnd(before);
	}

	@Test
	public void reconnectsToAServerThatComesBack() throws Exception {
		int port = server(0).getPort();
		connector = connect(0, port);
		// Closing frees the port, so a new server can bind the same port; the connector must
		// re-register there and serve the request.
		servers.remove(0).close();
		AimServer back = server(port);
		awaitFrame(back, ProtocolType.REGISTER, 0);
		JSONObject data = json("key0", "value0");
		assertEquals(data, connector.request("app001", "trade001", (byte) 1, "toDevice", data, 5000));
	}

	@Test
	public void unregisterTellsEveryServerAndDestroys() throws Exception {
		connector = connect(0, server(0).getPort(), server(0).getPort());
		// Unregistering sends REGISTER with mode 2 and the given mc to every server, then destroys
		// the connector.
		connector.unregister("app002", "trade002", json("key0", "value0"));
		for (AimServer server : servers) {
			assertEquals("app002", awaitFrame(server, ProtocolType.REGISTER, 2).mc);
		}
		// Once unregistered, the future variant returns null instead of a future.
		assertNull(connector.request("app001", "trade001", (byte) 1, json("key0", "value0"), "toDevice", 5000));
	}

	@Test
	public void idleLinkSendsHeartbeat() throws Exception {
		AimServer server = server(0);
		// With an interval of 1 the idle link must send an ACTIVE frame with mode 0.
		connector = connect(1, server.getPort());
		awaitFrame(server, ProtocolType.ACTIVE, 0);
	}

	@Test
	public void failingLinkLeavesDispatchUntilItReconnects() throws Exception {
		AimServer other = server(0);
		BlockingQueue<Frame> peerFrames = new LinkedBlockingQueue<Frame>();
		CountDownLatch linkClosed = new CountDownLatch(1);
		// The peer acks registration, then writes BAD_MAGIC; the connector must drop that link,
		// which ends the peer's read and opens linkClosed.
		connector = connect(0, rawPeer(ProtocolType.REGISTER_ACK_OK, BAD_MAGIC, peerFrames, linkClosed), other.getPort());
		assertTrue("the failing link was not closed", linkClosed.await(4, TimeUnit.SECONDS));
		// These use the blocking variant with 2000 ms, so any request sent to the dropped link
		// would fail the test with a timeout.
		for (int i = 0; i < 4; i++) {
			connector.request("app001", "trade001", (byte) 1, "toDevice", json("n", i), 2000);
		}
		// The first REGISTER was queued before the link closed, so poll need not wait; the second,
		// within 10 s, is the reconnect.
		assertEquals(ProtocolType.REGISTER.getValue(), peerFrames.poll().protocol);
		assertEquals(ProtocolType.REGISTER.getValue(), peerFrames.poll(10, TimeUnit.SECONDS).protocol);
		Frame frame = null;
		// After the reconnect the link carries no bad bytes, since rawPeer sends them only once,
		// so requests reach the peer again.
		for (int i = 0; i < 20 && frame == null; i++) {
			connector.request("app001", "trade001", (byte) 1, json("n", i), "toDevice", 2000);
			frame = peerFrames.poll(250, TimeUnit.MILLISECONDS);
		}
		assertEquals(ProtocolType.REQUEST.getValue(), frame.protocol);
	}

	private AimServer server(int port) throws IOException {
		AimServer server = new AimServer(port);
		servers.add(server);
		return server;
	}

	/**
	 * The agent name, mc and tc given here are the values the register checks expect.
	 */
	private AimConnector connect(int heartbeatInterval, int... ports) throws AimConnetorException {
		return new AimConnector(urls(ports), "Agent0", "app001", "trade001", heartbeatInterval, new Listener());
	}

	private static List<URL> urls(int... ports) {
		List<URL> urls = new ArrayList<URL>();
		for (int port : ports) {
			urls.add(new URL("127.0.0.1", port));
		}
		return urls;
	}

	/**
	 * Fails unless every IO thread started since before ends within 10 s.
	 */
	private static void assertNewIoThreadsEnd(Set<Thread> before) throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("Connector-IoWorker") && !before.contains(thread)) {
				// Each new IO thread gets up to 10 s to finish before the test fails.
				thread.join(10000);
				assertFalse(thread.getName() + " still runs", thread.isAlive());
			}
		}
	}

	/**
	 * Skips the other frames until one of this protocol and mode, failing after 30 s.
	 */
	static Frame awaitFrame(AimServer server, ProtocolType protocol, int mode) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		Frame frame;
		do {
			// Math.max keeps the wait at least 1 ms, so after the deadline one last short poll
			// returns null and the assertion fails.
			frame = server.nextFrame(Math.max(1, deadline - System.currentTimeMillis()));
			assertNotNull("no " + protocol + " with mode " + mode, frame);
		} while (frame.protocol != protocol.getValue() || frame.mode != mode);
		return frame;
	}

	/**
	 * Plays a server on raw sockets, one link at a time: answers each REGISTER with the given
	 * protocol, writes afterFirstRegister once a second later, answers nothing else, and counts
	 * down linkClosed when a link ends.
	 */
	private int rawPeer(final ProtocolType registerReply, final byte[] afterFirstRegister, final BlockingQueue<Frame> frames,
			final CountDownLatch linkClosed) throws IOException {
		// Bound to loopback on a free port and listed in peers, so tearDown closes it; that makes
		// accept throw and ends the thread.
		final ServerSocket peer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		peers.add(peer);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The bytes are emptied after they are first sent, so a reconnected link is left
				// alone.
				byte[] after = afterFirstRegister;
				while (!peer.isClosed()) {
					// try-with-resources closes the link when a read fails, before the next
					// accept.
					try (Socket link = peer.accept()) {
						DataInputStream in = new DataInputStream(link.getInputStream());
						while (true) {
							Frame frame = AimServer.readFrame(in);
							// Each frame is queued before it is answered, so a test sees the
							// REGISTER before the connector gets its reply.
							frames.add(frame);
							if (frame.protocol == ProtocolType.REGISTER.getValue()) {
								// The reply echoes the sender and request id, with empty mc, tc
								// and body.
								AimServer.writeFrame(link.getOutputStream(), registerReply.getValue(), 0, "RAW",
										frame.from, frame.requestId, "", "", "");
								if (after.length > 0) {
									Thread.sleep(1000);
									link.getOutputStream().write(after);
									after = new byte[0];
								}
							}
						}
					} catch (IOException | InterruptedException e) {
						// Counts down for every ended link, and also when accept fails because the
						// socket was closed.
						linkClosed.countDown();
					}
				}
			}
		}).start();
		return peer.getLocalPort();
	}

	static JSONObject json(String key, Object value) {
		JSONObject json = new JSONObject();
		json.put(key, value);
		return json;
	}

	/**
	 * Notes each call as "kind mc tc mode body" and refuses a body holding "fail".
	 */
	class Listener implements IProtocolListener {
		private JSONObject handle(String kind, String mc, String tc, byte mode, JSONObject body)
				throws AppHandlerException {
			heard.add(kind + " " + mc + " " + tc + " " + mode + " " + body);
			// A "fail" key makes the handler refuse, which the connector must report to the server
			// as an ACK_FAIL.
			if (body.containsKey("fail")) {
				throw new AppHandlerException("refused");
			}
			return body;
		}

		public JSONObject reportListener(String mc, String tc, byte mode, JSONObject body) throws AppHandlerException {
			return handle("report", mc, tc, mode, body);
		}

		public JSONObject deployListener(String mc, String tc, byte mode, JSONObject body) throws AppHandlerException {
			return handle("deploy", mc, tc, mode, body);
		}

		public JSONObject requestListener(String mc, String tc, byte mode, JSONObject body) throws AppHandlerException {
			return handle("request", mc, tc, mode, body);
		}

		public JSONObject controlListener(String mc, String tc, byte mode, JSONObject body) throws AppHandlerException {
			return handle("control", mc, tc, mode, body);
		}
	}
}
