/*
 * Stand-in for an AIM server, which no registry serves. It answers what a connector sends
 * (REGISTER, ACTIVE, DEPLOY, REQUEST, REPORT, CONTROL) and sends a registered device what a server
 * starts: a deploy, request, report or control message, or ADD_AIM. It reads and writes the frame
 * laid out at the top of AimProtocolCodec on its own, over plain sockets.
 */
package aim.stub;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Started as {@code AimServer <port>}, it listens on 127.0.0.1 and prints every frame it gets.
 * Lines on standard input drive it:
 * {@code request|report|deploy|control <device> <mc> <tc> <mode> <json>} and {@code add <ip> <port>}.
 */
public class AimServer implements Closeable {
	/** Protocol names by value, as the connector's ProtocolType gives them. */
	private static final List<String> NAMES = Arrays.asList("", "REGISTER", "REGISTER_ACK_OK", "REGISTRY_ACK_FAIL",
			"REGISTRY_ACK_TIMEOUT", "DEPLOY", "DEPLOY_ACK_OK", "DEPLOY_ACK_FAIL", "REQUEST", "REQUEST_ACK_OK",
			"REQUEST_ACK_FAIL", "REPORT", "REPORT_ACK_OK", "REPORT_ACK_FAIL", "CONTROL", "CONTROL_ACK_OK",
			"CONTROL_ACK_FAIL", "ACTIVE", "ACTIVE_ACK");
	/** The messages either side may start; each is answered with its value + 1 (ACK_OK) or + 2 (ACK_FAIL). */
	private static final List<String> MESSAGES = Arrays.asList("deploy", "request", "report", "control");
	private static final int REGISTER = 1;
	private static final int REGISTER_ACK_OK = 2;
	private static final int ACTIVE = 17;
	private static final int ADD_AIM = 100;
	private static final int UNREGISTER_MODE = 2;
	/** Magic, version and the fixed header fields, counted in the total length. */
	private static final int HEADER_LENGTH = 3 + 1 + 4 + 1 + 1 + 20 + 20 + 4 + 1 + 20 + 20 + 20 + 56;
	private static final int REPLY_TIMEOUT_SECONDS = 10;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final ServerSocket serverSocket;
	private final String name;
	private final Set<Socket> links = ConcurrentHashMap.newKeySet();
	private final Map<String, Socket> devices = new ConcurrentHashMap<String, Socket>();
	private final Map<Integer, BlockingQueue<Frame>> replies = new ConcurrentHashMap<Integer, BlockingQueue<Frame>>();
	private final BlockingQueue<Frame> received = new LinkedBlockingQueue<Frame>();
	private final AtomicInteger requestIds = new AtomicInteger(1);
	private final Thread acceptor;

	/**
	 * Listens on 127.0.0.1:port; port 0 takes a free one.
	 */
	public AimServer(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		name = "AIM-" + serverSocket.getLocalPort();
		acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				accept();
			}
		}, name + "-acceptor");
		acceptor.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/**
	 * The next frame received, in order, or null when none comes within the time.
	 */
	public Frame nextFrame(long timeoutMillis) throws InterruptedException {
		return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	/**
	 * Sends a deploy, request, report or control message to a registered device and returns its
	 * reply, or null when none comes within 10 s.
	 */
	public Frame send(String kind, String device, String mc, String tc, int mode, String json)
			throws IOException, InterruptedException {
		if (!MESSAGES.contains(kind)) {
			throw new IllegalArgumentException("Unknown message: " + kind);
		}
		Socket link = devices.get(device);
		if (link == null) {
			throw new IOException("Device " + device + " is not registered");
		}
		int requestId = requestIds.getAndIncrement();
		BlockingQueue<Frame> reply = new ArrayBlockingQueue<Frame>(1);
		replies.put(requestId, reply);
		try {
			write(link, NAMES.indexOf(kind.toUpperCase()), mode, device, requestId, mc, tc, json);
			return reply.poll(REPLY_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} finally {
			replies.remove(requestId);
		}
	}

	/**
	 * Announces the AIM server at ip:port to every registered device.
	 */
	public void addAim(String ip, int port) throws IOException {
		String body = "[{\"ip\":\"" + ip + "\",\"port\":" + port + "}]";
		for (Map.Entry<String, Socket> device : devices.entrySet()) {
			write(device.getValue(), ADD_AIM, 0, device.getKey(), requestIds.getAndIncrement(), "", "", body);
		}
	}

	/**
	 * Returns once the port is free again: a socket closed while a thread waits in accept is only
	 * released when that thread has left it.
	 */
	@Override
	public void close() throws IOException {
		serverSocket.close();
		for (Socket link : links) {
			link.close();
		}
		try {
			acceptor.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void accept() {
		try {
			while (true) {
				final Socket link = serverSocket.accept();
				links.add(link);
				Thread reader = new Thread(new Runnable() {
					@Override
					public void run() {
						serve(link);
					}
				}, name + "-link");
				reader.setDaemon(true);
				reader.start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	private void serve(Socket link) {
		try {
			DataInputStream in = new DataInputStream(link.getInputStream());
			while (true) {
				Frame frame = readFrame(in);
				System.out.println(name + " <- " + frame);
				received.add(frame);
				answer(link, frame);
			}
		} catch (IOException e) {
			// the link is gone
		} finally {
			links.remove(link);
			devices.values().remove(link);
			try {
				link.close();
			} catch (IOException ignored) {
			}
		}
	}

	private void answer(Socket link, Frame frame) throws IOException {
		if (frame.protocol == REGISTER && frame.mode == UNREGISTER_MODE) {
			devices.remove(frame.from);
		} else if (frame.protocol == REGISTER) {
			devices.put(frame.from, link);
			reply(link, frame, REGISTER_ACK_OK, "");
		} else if (frame.protocol == ACTIVE) {
			reply(link, frame, ACTIVE + 1, "");
		} else if (MESSAGES.contains(name(frame.protocol).toLowerCase())) {
			reply(link, frame, frame.protocol + 1, frame.body);
		} else {
			BlockingQueue<Frame> waiting = replies.get(frame.requestId);
			if (waiting != null) {
				waiting.offer(frame);
			}
		}
	}

	private void reply(Socket link, Frame frame, int protocol, String body) throws IOException {
		write(link, protocol, frame.mode, frame.from, frame.requestId, frame.mc, frame.tc, body);
	}

	private void write(Socket link, int protocol, int mode, String to, int requestId, String mc, String tc,
			String body) throws IOException {
		synchronized (link) {
			writeFrame(link.getOutputStream(), protocol, mode, name, to, requestId, mc, tc, body);
		}
	}

	/**
	 * Reads one frame: the 4-byte length, then "AIM", version 1 and the header fields, then the body.
	 */
	public static Frame readFrame(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < HEADER_LENGTH) {
			throw new IOException("Illegal frame length " + length);
		}
		byte[] data = new byte[length];
		in.readFully(data);
		if (data[0] != 'A' || data[1] != 'I' || data[2] != 'M' || data[3] != 1) {
			throw new IOException("Not an AIM frame of version 1");
		}
		ByteBuffer buffer = ByteBuffer.wrap(data, 8, length - 8);
		int protocol = buffer.get() & 0xFF;
		int mode = buffer.get();
		String from = text(buffer, 20);
		String to = text(buffer, 20);
		int requestId = buffer.getInt();
		buffer.get(); // region
		String mc = text(buffer, 20);
		String tc = text(buffer, 20);
		String body = new String(data, HEADER_LENGTH, length - HEADER_LENGTH, UTF8);
		return new Frame(protocol, mode, from, to, requestId, mc, tc, body);
	}

	/**
	 * Writes one frame in region 0 with an empty UUID, reserve and trace. Strings longer than their
	 * field are cut.
	 */
	public static void writeFrame(OutputStream out, int protocol, int mode, String from, String to, int requestId,
			String mc, String tc, String body) throws IOException {
		byte[] json = body.getBytes(UTF8);
		ByteBuffer buffer = ByteBuffer.allocate(4 + HEADER_LENGTH + json.length);
		buffer.putInt(HEADER_LENGTH + json.length).put(new byte[] { 'A', 'I', 'M', 1 }).putInt(0);
		buffer.put((byte) protocol).put((byte) mode);
		putText(buffer, from, 20);
		putText(buffer, to, 20);
		buffer.putInt(requestId).put((byte) 0);
		putText(buffer, mc, 20);
		putText(buffer, tc, 20);
		buffer.position(buffer.position() + 20 + 56);
		buffer.put(json);
		out.write(buffer.array());
		out.flush();
	}

	private static String text(ByteBuffer buffer, int length) {
		byte[] bytes = new byte[length];
		buffer.get(bytes);
		return new String(bytes, UTF8).trim();
	}

	private static void putText(ByteBuffer buffer, String text, int length) {
		byte[] bytes = text == null ? new byte[0] : text.getBytes(UTF8);
		int start = buffer.position();
		buffer.put(bytes, 0, Math.min(bytes.length, length));
		buffer.position(start + length);
	}

	static String name(int protocol) {
		if (protocol == ADD_AIM) {
			return "ADD_AIM";
		}
		return protocol > 0 && protocol < NAMES.size() ? NAMES.get(protocol) : String.valueOf(protocol);
	}

	public static void main(String[] args) throws Exception {
		AimServer server = new AimServer(Integer.parseInt(args[0]));
		System.out.println(server.name + " listening on 127.0.0.1:" + server.getPort());
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, UTF8));
		for (String line = console.readLine(); line != null; line = console.readLine()) {
			String[] words = line.trim().split("\\s+", 6);
			try {
				if (words.length == 3 && words[0].equals("add")) {
					server.addAim(words[1], Integer.parseInt(words[2]));
				} else if (words.length == 6) {
					if (server.send(words[0], words[1], words[2], words[3], Integer.parseInt(words[4]), words[5]) == null) {
						System.out.println(server.name + ": no reply within " + REPLY_TIMEOUT_SECONDS + " s");
					}
				} else if (!line.trim().isEmpty()) {
					System.out.println("usage: request|report|deploy|control <device> <mc> <tc> <mode> <json>"
							+ " | add <ip> <port>");
				}
			} catch (Exception e) {
				System.out.println(e);
			}
		}
	}

	/**
	 * One frame as received.
	 */
	public static final class Frame {
		public final int protocol;
		public final int mode;
		public final String from;
		public final String to;
		public final int requestId;
		public final String mc;
		public final String tc;
		public final String body;

		Frame(int protocol, int mode, String from, String to, int requestId, String mc, String tc, String body) {
			this.protocol = protocol;
			this.mode = mode;
			this.from = from;
			this.to = to;
			this.requestId = requestId;
			this.mc = mc;
			this.tc = tc;
			this.body = body;
		}

		@Override
		public String toString() {
			return name(protocol) + " mode=" + mode + " from=" + from + " to=" + to + " id=" + requestId + " mc=" + mc
					+ " tc=" + tc + " body=" + body;
		}
	}
}
