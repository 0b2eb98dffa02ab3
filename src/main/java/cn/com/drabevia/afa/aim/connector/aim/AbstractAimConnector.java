/*
 * Adds AIM registration and message dispatch on top of the generic connector. doConnect opens the
 * connection through the base class, then calls the subclass's register under a class-wide lock,
 * and disconnects if registration fails. Incoming frames decoded by AimProtocolCodec arrive in
 * messageReceived. It hands inbound CONTROL, DEPLOY, REPORT and REQUEST messages to the base
 * class, feeds ADD_AIM server lists to the dynamic listener, drops ACTIVE_ACK, and routes every
 * other type to AimFuture by correlation id. createFuture chooses that id so that a reply can find
 * its waiting future.
 */
package cn.com.drabevia.afa.aim.connector.aim;

import aim.io.netty.channel.EventLoopGroup;
import aim.io.netty.handler.codec.ByteToMessageCodec;

import cn.com.drabevia.afa.aim.connector.AbstractConnector;
import cn.com.drabevia.afa.aim.connector.future.IFuture;
import cn.com.drabevia.afa.aim.connector.util.URL;
import cn.com.drabevia.logging.Logger;
import cn.com.drabevia.logging.LoggerFactory;

import com.aim.alibaba.fastjson.JSONArray;
import com.aim.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * AIM Connector
 *
 */
public abstract class AbstractAimConnector extends AbstractConnector<AimMessage>
{
    private static final Logger logger = LoggerFactory.getLogger(AbstractAimConnector.class);
    
    /**
     * Static, so it is shared by every connector instance: at most one register call inside
     * doConnect runs at a time in the process.
     */
    private static final Object OBJECT_LOCK = new Object();
    /**
     * Timeout for register and unregister exchanges; AimFuture reads a timeout as milliseconds, so
     * this is 15 seconds there.
     */
    protected static final int REGISTER_UNREGISTER_TIMEOUT = 15000;
    // The id of register message is -1.
    protected static final int ID_OF_REGISTER_MESSAGE = -1;
    // The id of unregister message is 0.
    protected static final int ID_OF_UNREGISTER_MESSAGE = 0;
    
    /**
     * @param remoteURL
     * @param bossGroup
     * @param heartbeatInterval
     */
    public AbstractAimConnector(URL remoteURL, EventLoopGroup bossGroup, int heartbeatInterval)
    {
        super(remoteURL, bossGroup, heartbeatInterval);
        this.setSoKeepAlive(true);
    }

    @Override
    protected synchronized void doConnect() throws IOException
    {
        // Registration starts only after the base connect has returned without throwing.
        super.doConnect();
        
        try
        {
            // createFuture gives every register request the fixed id -1, and AimFuture keeps one
            // static map keyed by id, so two overlapping registrations would replace each other's
            // entry; the class-wide lock keeps them from overlapping.
            synchronized (OBJECT_LOCK)
            {
                register();
            }
        }
        catch (Throwable e)
        {
            // Close the connection when an exception has happened in the register process.
            disconnect();
            // A failed registration leaves no connection open, and IOExceptions and
            // RuntimeExceptions reach the caller unchanged.
            if (e instanceof IOException)
            {
                throw (IOException) e;
            }
            else if (e instanceof RuntimeException)
            {
                throw (RuntimeException) e;
            }
        }
    }
    
    /**
     * Try to register.
     * 
     * @throws IOException
     */
    protected abstract void register() throws IOException;
    
    /**
     * Create a protocol header.
     * 
     * @param mc
     * @param tc
     * @param protocol
     * @param mode
     * @param from
     * @param to
     * @param requestCorrid
     * @return
     */
    protected abstract AimProtocolHeader createProtocolHeader(String mc, String tc, ProtocolType protocol,
        byte mode, String from, String to, int requestCorrid);

    @Override
    protected ByteToMessageCodec<AimMessage> newProtocolCodec()
    {
        // A new codec is returned on each call because a ByteToMessageCodec keeps per-channel
        // buffer state and cannot be shared between channels.
        return new AimProtocolCodec();
    }
    
    @Override
    protected void messageReceived(AimMessage msg)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug(new StringBuilder("Received a message: ").append(msg).toString());
        }
        
        AimProtocolHeader protocolHeader = msg.getProtocolHeader();
        // Without a header there is no type to dispatch on, so the message is dropped.
        if (protocolHeader == null)
        {
            return;
        }
        
        ProtocolType type = protocolHeader.getProtocol();
        
        // ACTIVE_ACK needs no further handling. Types not named in these branches, such as the
        // ACK_OK and ACK_FAIL replies, fall to AimFuture, which completes the pending request with
        // the same requestCorrid.
        if (type == ProtocolType.ACTIVE_ACK)
        {
            return;
        }
        else if (type == ProtocolType.CONTROL
            || type == ProtocolType.DEPLOY
            || type == ProtocolType.REPORT
            || type == ProtocolType.REQUEST)
        {
            super.messageReceived(msg);
        }
        else if (type == ProtocolType.ADD_AIM)
        {
            // Get New AIM URLs from content.
            JSONObject json = msg.getContent();
            // decodeBody wraps a body that is a bare JSON array under the key "content", so an
            // ADD_AIM body like [{"ip":...,"port":...}] is read back from there; with no listener
            // set, the parsed URLs are discarded.
            List<URL> addedUrls = getUrlFromJson(json);
            
            // Add new AIM URLs to listener.
            if (addedUrls != null && this.getDynamicAimListener() != null)
            {
                for (URL addedUrl : addedUrls)
                {
                    this.getDynamicAimListener().addAimServer(addedUrl);
                }
            }
            return;
        }
        else
        {
            // Process responses to pending requests, such as register acknowledgements and error messages.
            AimFuture.responseReceived(msg);
        }
    }
    
    @Override
    protected IFuture createFuture(AimMessage requestMsg, int timeout)
    {
        AimProtocolHeader protocolHeader = requestMsg.getProtocolHeader();
        int requestId;
        
        // REGISTER requests are keyed by fixed ids instead of their requestCorrid. Mode 0x02
        // (ModeType.UNREGISTER) gives 0 and any other mode gives -1. Other protocols use the
        // header's requestCorrid, so a REQUEST with corrid 42 waits under key 42.
        if (protocolHeader.getProtocol() == ProtocolType.REGISTER)
        {
            requestId = ID_OF_REGISTER_MESSAGE;
            
            // Use a id to distinguish between REGISTER and UNREGISTER messages.
            // REGISTER: id=-1
            // UNREGISTER: id=0
            if (protocolHeader.getMode() == ModeType.UNREGISTER.getValue())
            {
                requestId = ID_OF_UNREGISTER_MESSAGE;
            }
        }
        else
        {
            requestId = protocolHeader.getRequestCorrid();
        }

        return new AimFuture(requestId, timeout);
    }
    
    /**
     * Get URLs from json object.
     * 
     * @param json
     * @return
     */
    private List<URL> getUrlFromJson(JSONObject json)
    {
        // Entries without an "ip" string are skipped; a missing "content" array yields an empty
        // list, never null.
        List<URL> urls = new ArrayList<URL>();
        
        JSONArray array  = json.getJSONArray("content");
        if (array != null)
        {
            for (int i = 0; i < array.size(); i ++)
            {
                JSONObject urlObj = array.getJSONObject(i);
                String ip = urlObj.getString("ip");
                int port = urlObj.getIntValue("port");
                if (ip != null)
                {
                    urls.add(new URL(ip, port));
                }
            }
        }
        
        return urls;
    }
}
