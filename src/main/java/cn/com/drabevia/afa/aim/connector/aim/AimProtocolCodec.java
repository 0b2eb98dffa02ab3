/*
 * Converts between AimMessage objects and the binary AIM frame described in the class comment.
 * encode writes a big-endian length, the "AIM" magic, version 1 and the header fields, with each
 * string padded or cut to its fixed byte width, then the content as UTF-8 JSON. decode waits until
 * a whole frame is buffered, checks magic, version and minimum length, reads the header fields in
 * the same order, and parses the remainder as JSON. The field order in encodeProtocolHeader and
 * decodeProtocolHeader must stay identical.
 */
package cn.com.drabevia.afa.aim.connector.aim;

import aim.io.netty.buffer.ByteBuf;
import aim.io.netty.channel.ChannelHandlerContext;
import aim.io.netty.handler.codec.ByteToMessageCodec;

import cn.com.drabevia.afa.aim.connector.AimConnetorException;

import com.aim.alibaba.fastjson.JSON;
import com.aim.alibaba.fastjson.JSONArray;
import com.aim.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * <pre>
 *                           Aim Protocol
 *
 * The fixed part of a packet is 175 bytes, followed by the variable data:
 *
 *   0 ~ 3      Total Length (length of everything after this field)
 *   4 ~ 6      Magic "AIM"
 *   7          Version
 *   8 ~ 11     UUID
 *   12         Protocol Type
 *   13         Mode
 *   14 ~ 33    From
 *   34 ~ 53    To
 *   54 ~ 57    Request ID
 *   58         Region
 *   59 ~ 78    MC
 *   79 ~ 98    TC
 *   99 ~ 118   Reserve
 *   119 ~ 174  Trace
 *   175 ~      Variable Data (JSON)
 *</pre>
 *
 */
@SuppressWarnings("deprecation")
class AimProtocolCodec extends ByteToMessageCodec<AimMessage>
{
    private static final String CHARSET = "UTF-8";
    
    // The expected magic is as follows:
    // A:0x41 I:0x49 M:0x4D
    private static final byte EXPECTED_HIGH_MAGIC = 0x41;
    private static final byte EXPECTED_MEDIUM_MAGIC = 0x49;
    private static final byte EXPECTED_LOW_MAGIC = 0x4D;
    
    // Only supports version 1.
    private static final byte EXPECTED_VERSION = 0x01;
    
    // Magic, version and header fields, counted in the total length.
    private static final int APP_HEADER_LENGTH = 3 + 1 + 4 + 1 + 1 + 20 + 20 + 4 + 1 + 20 + 20 + 20 + 56;
    
    /**
     * The fixed fields add up to APP_HEADER_LENGTH = 171 bytes, which is the 175-byte fixed part
     * minus the 4-byte length field itself; these widths must match the terms of that sum.
     */
    private static final int AH_UUID_LENGTH = 4;
    private static final int AH_FROM_LENGTH = 20;
    private static final int AH_TO_LENGTH = 20;
    private static final int AH_MC_LENGTH = 20;
    private static final int AH_TC_LENGTH = 20;
    private static final int AH_RESERVE_LENGTH = 20;
    private static final int AH_TRACE_LENGTH = 56;
    
    @Override
    protected void encode(ChannelHandlerContext ctx, AimMessage msg, ByteBuf out) throws Exception
    {
        encodeProtocolHeader(msg, out);
        
        encodeBody(msg, out);
    }

    private void encodeProtocolHeader(AimMessage msg, ByteBuf out) throws Exception
    {
        AimProtocolHeader protocolHeader = msg.getProtocolHeader();
        
        // The length counts everything after the length field: 171 fixed bytes plus the body's
        // UTF-8 bytes, so a 20-byte JSON body gives 191. encodeBody serializes the content again,
        // and both serializations must produce the same bytes.
        int packetLen = APP_HEADER_LENGTH + (msg.getContent() == null ? 0 :
            JSON.toJSONString(msg.getContent()).getBytes(CHARSET).length);
        
        // Write protocol.
        out.writeInt(packetLen);
        out.writeByte(EXPECTED_HIGH_MAGIC);
        out.writeByte(EXPECTED_MEDIUM_MAGIC);
        out.writeByte(EXPECTED_LOW_MAGIC);
        out.writeByte(EXPECTED_VERSION);
        
        // Write protocol header.
        writeStringToBuffer(out, protocolHeader.getUuid(), AH_UUID_LENGTH);
        // Protocol and region values are ints written as one byte, so only their low 8 bits reach
        // the wire; every defined value fits.
        out.writeByte(protocolHeader.getProtocol().getValue());
        out.writeByte(protocolHeader.getMode());
        writeStringToBuffer(out, protocolHeader.getFrom(), AH_FROM_LENGTH);
        writeStringToBuffer(out, protocolHeader.getTo(), AH_TO_LENGTH);
        out.writeInt(protocolHeader.getRequestCorrid());
        out.writeByte(protocolHeader.getRegion().getValue());
        writeStringToBuffer(out, protocolHeader.getMc(), AH_MC_LENGTH);
        writeStringToBuffer(out, protocolHeader.getTc(), AH_TC_LENGTH);
        writeStringToBuffer(out, protocolHeader.getReserve(), AH_RESERVE_LENGTH);
        writeStringToBuffer(out, protocolHeader.getTrace(), AH_TRACE_LENGTH);
    }
    
    private void writeStringToBuffer(ByteBuf out, String str, int byteLength) throws UnsupportedEncodingException
    {
        // The length of writeStr is decided by byteLength.
        byte[] temp = new byte[byteLength];
        
        // Cut the content if 'str' length is more than 'byteLength'.
        if (str != null && !str.isEmpty())
        {
            // Strings are cut by bytes, not characters, and shorter ones stay padded with zero
            // bytes, so each field takes exactly byteLength bytes; a null or empty string writes
            // all zeros.
            byte[] strByte = str.getBytes(CHARSET);
            System.arraycopy(strByte, 0, temp, 0, strByte.length > byteLength ? byteLength : strByte.length);
        }
        out.writeBytes(temp);
    }
    
    private void encodeBody(AimMessage msg, ByteBuf out) throws Exception
    {
        JSONObject content = msg.getContent();
        if (content != null)
        {
            out.writeBytes(JSON.toJSONString(content).getBytes(CHARSET));
        }
    }
    
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception
    {
        // Eight bytes cover the length, magic and version, which is the least needed to check a
        // frame before waiting for the rest.
        if (in.readableBytes() < 8)
        {
            return;
        }
        // Marked so that an incomplete frame can be rewound and read again once more bytes arrive.
        in.markReaderIndex();
        
        int length = in.readInt();
        byte highMagic = in.readByte();
        byte mediumMagic = in.readByte();
        byte lowMagic = in.readByte();
        
        // Check magic and version is valid or not.
        if (highMagic == EXPECTED_HIGH_MAGIC && mediumMagic == EXPECTED_MEDIUM_MAGIC
            && lowMagic == EXPECTED_LOW_MAGIC)
        {
            byte version = in.readByte();
            // Only supports version 1.
            if (version != EXPECTED_VERSION)
            {
                throw new AimConnetorException(new StringBuilder("Unsupport the protocol for illegal version[")
                    .append(version).append("], expected version[").append(EXPECTED_VERSION).append("]").toString());
            }
            
            // The total length covers at least the magic, version and header fields.
            if (length < APP_HEADER_LENGTH)
            {
                throw new AimConnetorException(new StringBuilder("Illegal packet length[")
                    .append(length).append("], expected at least[").append(APP_HEADER_LENGTH).append("]").toString());
            }
            
            // Four bytes of the counted length (magic and version) are already consumed, so length
            // - 4 must remain; with length 191, 187 bytes must be readable before decoding goes
            // on.
            if (in.readableBytes() < length - 4)
            {
                in.resetReaderIndex();
                return;
            }
        }
        else
        {
            throw new AimConnetorException(new StringBuilder("Unsupport the protocol for illegal magic[")
                .append(highMagic).append(",").append(mediumMagic).append(",").append(lowMagic)
                .append("], expected magic[").append(EXPECTED_HIGH_MAGIC).append(",")
                .append(EXPECTED_MEDIUM_MAGIC).append(",").append(EXPECTED_LOW_MAGIC).append("]").toString());
        }
        
        AimProtocolHeader protocolHeader = decodeProtocolHeader(in, EXPECTED_VERSION);
        // The body is whatever follows the fixed fields, and its length is 0 when the frame
        // carries no JSON.
        int bodyLength = length - APP_HEADER_LENGTH;
        JSONObject content = decodeBody(in, bodyLength);
        out.add(new AimMessage(protocolHeader, content));
    }

    private AimProtocolHeader decodeProtocolHeader(ByteBuf in, byte version) throws Exception
    {
        AimProtocolHeader protocolHeader = new AimProtocolHeader();

        protocolHeader.setVersion(version);
        protocolHeader.setUuid(readStringFromBuffer(in, AH_UUID_LENGTH));
        protocolHeader.setProtocol(readProtocolType(in));
        protocolHeader.setMode(in.readByte());
        protocolHeader.setFrom(readStringFromBuffer(in, AH_FROM_LENGTH));
        protocolHeader.setTo(readStringFromBuffer(in, AH_TO_LENGTH));
        protocolHeader.setRequestCorrid(in.readInt());
        protocolHeader.setRegion(readRegionType(in));
        protocolHeader.setMc(readStringFromBuffer(in, AH_MC_LENGTH));
        protocolHeader.setTc(readStringFromBuffer(in, AH_TC_LENGTH));
        protocolHeader.setReserve(readStringFromBuffer(in, AH_RESERVE_LENGTH));
        protocolHeader.setTrace(readStringFromBuffer(in, AH_TRACE_LENGTH));
        
        return protocolHeader;
    }
    
    private JSONObject decodeBody(ByteBuf in, int length) throws Exception
    {
        JSONObject content = null;
        byte[] data = new byte[length];
        // Reads exactly the body bytes, so the next frame starts right after this one.
        in.readBytes(data);
        Object jObj = JSON.parse(new String(data, CHARSET));
        
        // A top-level array is wrapped under the key "content" so that callers always get a
        // JSONObject; any other parsed value leaves content null.
        if (jObj instanceof JSONArray)
        {
            content = new JSONObject();
            content.put("content", jObj);
        }
        else if(jObj instanceof JSONObject)
        {
            content = (JSONObject) jObj;
        }
        
        return content;
    }
    
    private String readStringFromBuffer(ByteBuf in, int length) throws UnsupportedEncodingException
    {
        byte[] bytes = new byte[length];
        in.readBytes(bytes);
        // trim also removes the zero-byte padding written by writeStringToBuffer, because it
        // strips every character up to U+0020; a field of all zeros reads back as an empty string.
        return new String(bytes, CHARSET).trim();
    }
    
    private ProtocolType readProtocolType(ByteBuf in) throws AimConnetorException
    {
        // Masked so the type is read as unsigned, 0 to 255, which matches values such as ADD_AIM's
        // 100; an unknown value aborts decoding.
        int value = in.readByte() & 0xFF;
        ProtocolType type = ProtocolType.valueOf(value);
        if (type == null)
        {
            throw new AimConnetorException(new StringBuilder("Unsupported protocol-type[").append(value).append("]").toString());
        }
        return type;
    }
    private RegionType readRegionType(ByteBuf in) throws AimConnetorException
    {
        // Read as a signed byte, unlike the protocol type; only 0 (DEFAULT) is accepted.
        byte value = in.readByte();
        RegionType type = RegionType.valueOf(value);
        if (type == null)
        {
            throw new AimConnetorException(new StringBuilder("Unsupported region-type[").append(value).append("]").toString());
        }
        return type;
    }
}
