/*
 * Checks AimProtocolCodec through Netty's EmbeddedChannel. One channel encodes an AimMessage to a
 * ByteBuf, and a fresh channel decodes it back. The tests check that header fields and the JSON
 * body survive the round trip, that a frame split in two is only emitted once whole, and that a
 * frame with bad magic, version or length reaches the caller as a DecoderException wrapping an
 * AimConnetorException.
 */
package cn.com.drabevia.afa.aim.connector.aim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import aim.io.netty.buffer.ByteBuf;
import aim.io.netty.buffer.Unpooled;
import aim.io.netty.channel.embedded.EmbeddedChannel;
import aim.io.netty.handler.codec.DecoderException;

import cn.com.drabevia.afa.aim.connector.AimConnetorException;

import com.aim.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class AimProtocolCodecTest {

	/**
	 * Fixed header values that roundTripsHeaderAndJsonBody compares field by field after decoding.
	 */
	private static AimMessage message(JSONObject content) {
		AimProtocolHeader header = new AimProtocolHeader();
		header.setProtocol(ProtocolType.REQUEST);
		header.setMode((byte) 2);
		header.setFrom("Agent0");
		header.setTo("AIM-1");
		header.setRequestCorrid(42);
		header.setRegion(RegionType.DEFAULT);
		header.setMc("app001");
		header.setTc("trade001");
		return new AimMessage(header, content);
	}

	private static ByteBuf encode(AimMessage msg) {
		// A new channel per call, so no partial decoder state carries over between encodes or
		// tests.
		EmbeddedChannel channel = new EmbeddedChannel(new AimProtocolCodec());
		channel.writeOutbound(msg);
		return (ByteBuf) channel.readOutbound();
	}

	private static AimMessage decode(ByteBuf... pieces) {
		EmbeddedChannel channel = new EmbeddedChannel(new AimProtocolCodec());
		for (ByteBuf piece : pieces) {
			channel.writeInbound(piece);
		}
		// Gives null when the pieces did not add up to a whole frame.
		return (AimMessage) channel.readInbound();
	}

	@Test
	public void roundTripsHeaderAndJsonBody() {
		JSONObject body = new JSONObject();
		body.put("key0", "值0");
		ByteBuf frame = encode(message(body));
		// The leading int counts every byte after itself.
		assertEquals(frame.readableBytes() - 4, frame.getInt(0));

		AimMessage decoded = decode(frame);
		AimProtocolHeader header = decoded.getProtocolHeader();
		assertEquals(ProtocolType.REQUEST, header.getProtocol());
		assertEquals(2, header.getMode());
		assertEquals("Agent0", header.getFrom());
		assertEquals("AIM-1", header.getTo());
		assertEquals(42, header.getRequestCorrid());
		assertEquals("app001", header.getMc());
		assertEquals("trade001", header.getTc());
		assertEquals(body, decoded.getContent());
	}

	@Test
	public void roundTripsMessageWithoutBody() {
		ByteBuf frame = encode(message(null));
		// 175 is the 4-byte length field plus a 171-byte header, the HEADER_LENGTH that AimServer
		// computes for the same layout; a null content adds no body bytes.
		assertEquals(175, frame.readableBytes());
		AimMessage decoded = decode(frame);
		assertEquals(ProtocolType.REQUEST, decoded.getProtocolHeader().getProtocol());
		assertNull(decoded.getContent());
	}

	@Test
	public void waitsForTheRestOfAFrame() {
		ByteBuf frame = encode(message(new JSONObject()));
		EmbeddedChannel channel = new EmbeddedChannel(new AimProtocolCodec());
		// 100 bytes is less than the header alone, so the decoder must buffer them and emit
		// nothing.
		channel.writeInbound(frame.readBytes(100));
		assertNull(channel.readInbound());
		// The rest of the same buffer completes the frame, and the message comes out with its
		// correlation id intact.
		channel.writeInbound(frame);
		assertEquals(42, ((AimMessage) channel.readInbound()).getProtocolHeader().getRequestCorrid());
	}

	@Test
	public void rejectsBadMagicVersionAndLength() {
		ByteBuf badMagic = encode(message(null));
		// Offset 5 falls inside the three magic bytes that follow the 4-byte length, and offset 7
		// is the version byte.
		badMagic.setByte(5, 'X');
		assertRejected(badMagic, "magic");
		ByteBuf badVersion = encode(message(null));
		badVersion.setByte(7, 2);
		assertRejected(badVersion, "version");
		ByteBuf shortLength = encode(message(null));
		// 100 is below the header size, so the frame cannot hold its header and the length is
		// refused before anything else is read.
		shortLength.setInt(0, 100);
		assertRejected(shortLength, "length");
	}

	private static void assertRejected(ByteBuf frame, String word) {
		try {
			decode(frame);
			fail("accepted a bad " + word);
		} catch (DecoderException e) {
			assertTrue(e.getCause() instanceof AimConnetorException);
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains(word));
		}
	}
}
