/*
 * Pairs an AIM protocol header with an optional JSON body. AimProtocolCodec builds it on decode
 * and reads both parts on encode; a null content means the frame carries no body bytes.
 */
package cn.com.drabevia.afa.aim.connector.aim;

import com.aim.alibaba.fastjson.JSONObject;

/**
 * Aim Message.
 *
 */
public class AimMessage
{
    private AimProtocolHeader protocolHeader;
    private JSONObject content;
    private static final char LINE_FEED = '\n';

    public AimMessage(AimProtocolHeader protocolHeader)
    {
        this(protocolHeader, null);
    }

    public AimMessage(AimProtocolHeader protocolHeader, JSONObject content)
    {
        // The header is mandatory because the codec and toString read it without a null check.
        if (protocolHeader == null)
        {
            throw new IllegalArgumentException("App header cannot be null");
        }
        this.protocolHeader = protocolHeader;
        this.content = content;
    }

    /**
     * @return the protocolHeader
     */
    public AimProtocolHeader getProtocolHeader()
    {
        return protocolHeader;
    }

    /**
     * @param protocolHeader the protocolHeader to set
     */
    public void setProtocolHeader(AimProtocolHeader protocolHeader)
    {
        this.protocolHeader = protocolHeader;
    }

    /**
     * @return the content
     */
    public JSONObject getContent()
    {
        return content;
    }

    /**
     * @param content the content to set
     */
    public void setContent(JSONObject content)
    {
        this.content = content;
    }
    
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        // Produces a multi-line block framed by asterisks, with the content line only when a body
        // is present; the connector's debug and discard logs print this form.
        builder.append(new StringBuilder("***********").append(this.getClass().getSimpleName()).append("************").append(LINE_FEED).toString());
        builder.append(new StringBuilder(protocolHeader.toString()).append(LINE_FEED).toString());
        if (content != null)
        {
            builder.append(new StringBuilder("Content: ").append(content).append(LINE_FEED).toString());
        }
        builder.append("*********************************");
        return builder.toString();
    }
}
