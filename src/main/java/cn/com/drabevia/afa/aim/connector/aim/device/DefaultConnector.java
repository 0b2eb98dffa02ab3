/*
 * Connects to one Agent, registers with it, sends outgoing calls and answers inbound calls.
 * register() sends a REGISTER message built from the app and trade identifiers and blocks for a
 * REGISTER_ACK_OK reply, whose sender becomes the default recipient for later calls. invoke either
 * sends with a timeout and returns a future, or pushes without waiting. Inbound messages go
 * through the inner AimMessageListener, which hands DEPLOY, REQUEST, REPORT and CONTROL to the
 * supplied protocol listener and pushes back a reply with sender and recipient swapped. That
 * listener is installed by the constructor, and the public setter refuses any replacement.
 */
package cn.com.drabevia.afa.aim.connector.aim.device;

import aim.io.netty.channel.EventLoopGroup;

import cn.com.drabevia.afa.aim.connector.AppHandlerException;
import cn.com.drabevia.afa.aim.connector.IProtocolListener;
import cn.com.drabevia.afa.aim.connector.MessageListener;
import cn.com.drabevia.afa.aim.connector.aim.AbstractAimConnector;
import cn.com.drabevia.afa.aim.connector.aim.AimMessage;
import cn.com.drabevia.afa.aim.connector.aim.AimProtocolHeader;
import cn.com.drabevia.afa.aim.connector.aim.ProtocolType;
import cn.com.drabevia.afa.aim.connector.aim.RegionType;
import cn.com.drabevia.afa.aim.connector.aim.RegisterFailedException;
import cn.com.drabevia.afa.aim.connector.future.IFuture;
import cn.com.drabevia.afa.aim.connector.util.URL;
import cn.com.drabevia.logging.Logger;
import cn.com.drabevia.logging.LoggerFactory;

import com.aim.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * 默认的与 Agent 的连接器。
 * <p>
 * 连接后先向 Agent 注册，注册成功后以 Agent 返回的标识作为消息的接收方。
*/
public class DefaultConnector extends AbstractAimConnector {
    private static final Logger logger = LoggerFactory.getLogger(DefaultConnector.class);
    /**
     * Host and port come from the Agent URL; the host string is also used as the recipient of the
     * register message.
     */
    private volatile String host;
    private volatile int port;
    /**
     * Identity of this side, written as the sender of every header this class builds for outgoing
     * calls.
     */
    private String from;
    /**
     * Stays null until register() receives REGISTER_ACK_OK, then holds the Agent's reply sender.
     */
    private String to;
    /**
     * Message class and trade code used only in the register message header.
     */
    private volatile String registerMc;
    private volatile String registerTc;
    private volatile IProtocolListener protocolListener;
    /**
     * 通道的总的构造函数。
     * @param url               使用 Agent 的 URL
     * @param customId          连接的 Custom 标识符
     * @param appId             使用的 AppId
     * @param tradeId           使用的 TradeId
     */
    public DefaultConnector(URL url, String customId, String appId, String tradeId, EventLoopGroup group, int heartbeatInterval, IProtocolListener listener) {
        super(url, group, heartbeatInterval);
        this.host = url.getIp();
        this.port = url.getPort();
        this.from = customId;
        this.registerMc = appId;
        this.registerTc = tradeId;
        this.protocolListener = listener;
        // Calls the superclass setter directly because this class's own setMessageListener
        // override always throws.
        super.setMessageListener(new AimMessageListener());
    }
    
    
    @Override
    public void connect() throws IOException {
        super.connect();
        logger.info("connect to Agent[ip={},port={}]",this.host,this.port);
    }  
    /**
     * A null or empty `to` is replaced by the registered Agent identity, which is still null
     * before registration succeeds. For example, invoke(..., data, "", 5000, 7) yields a header
     * addressed to the registered identity with correlation id 7.
     */
    public IFuture invoke(String mc, String tc, ProtocolType protocolType, byte mode, JSONObject data, String to, int timeoutMillis, int requestCorrid) throws IOException {
        // 未指定接收方时使用注册时 Agent 返回的标识
        if (to == null || to.isEmpty()) {
            to = getTo();
        }
        AimProtocolHeader aimProtocolHeader = createProtocolHeader(mc, tc, protocolType, mode, this.from, to, requestCorrid);
        AimMessage aimMsg = createAimMessage(aimProtocolHeader, data);
        return send(aimMsg, timeoutMillis);
    }
    /**
     * Fire-and-forget variant: the message goes through pushMsg and no future is returned, so no
     * reply is awaited.
     */
    public void invoke(String mc, String tc, ProtocolType protocolType, byte mode, JSONObject data, String to, int requestCorrid) throws IOException {
        if (to == null || to.isEmpty()) {
            to = getTo();
        }
        AimProtocolHeader aimProtocolHeader = createProtocolHeader(mc, tc, protocolType, mode, this.from, to, requestCorrid);
        AimMessage aimMsg = createAimMessage(aimProtocolHeader, data);
        pushMsg(aimMsg);
    } 
	@Override
	protected void register() throws IOException {
		AimProtocolHeader protocolHeader = new AimProtocolHeader();
		protocolHeader.setMc(this.registerMc);
		protocolHeader.setTc(this.registerTc);
		protocolHeader.setFrom(this.from);
		// No Agent identity is known before registration, so the host string serves as the
		// recipient.
		protocolHeader.setTo(this.host);
		protocolHeader.setRegion(RegionType.DEFAULT);
		protocolHeader.setProtocol(ProtocolType.REGISTER);
		// Uses the fixed register correlation id, so the reply can be matched to this request.
		protocolHeader.setRequestCorrid(ID_OF_REGISTER_MESSAGE);
		
		IFuture future = send(new AimMessage(protocolHeader), REGISTER_UNREGISTER_TIMEOUT);
		try {
			
			// Blocks until the reply arrives or REGISTER_UNREGISTER_TIMEOUT expires.
			AimMessage responseMsg = future.get();
			AimProtocolHeader rspProtocolHeader = responseMsg.getProtocolHeader();
			byte mode = rspProtocolHeader.getMode();
			// Any reply type other than REGISTER_ACK_OK fails registration, and the exception
			// message includes both the type and the mode.
			if (rspProtocolHeader.getProtocol() != ProtocolType.REGISTER_ACK_OK) {
				throw new RegisterFailedException(
						new StringBuilder("Response protocol type:[")
								.append(rspProtocolHeader.getProtocol())
								.append("] and mode type:[")
								.append(mode)
								.append("]").toString());
			} else {
				// From here on, invoke calls with no recipient are addressed to this reply sender.
				this.to = rspProtocolHeader.getFrom();
			}
			
		} catch (InterruptedException e) {
			throw new RegisterFailedException(e.getMessage(), e);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			// A timeout is reported as "Register timeout" without the cause attached, while other
			// failures keep their cause.
			if (cause instanceof TimeoutException) {
				throw new RegisterFailedException("Register timeout");
			}
			throw new RegisterFailedException(e.getMessage(), e);
			
		}
	}
	@Override
	public synchronized void reconnect() throws IOException {
		super.reconnect();
	}
    @Override
    public void setMessageListener(MessageListener<AimMessage> messageListener) {
    	// Throws an Error rather than an exception, so any caller that tries to replace the
    	// listener fails hard.
    	throw new Error("An unsupported operation was attempted");
    }
    
    /**
     * A non-static inner class, so it reads the outer connector's protocolListener and replies
     * through its pushMsg.
     */
    public class AimMessageListener implements MessageListener<AimMessage> {
        
        @Override
        public void messageReceived(AimMessage msg) {

            AimProtocolHeader aimProtocolHeader = msg.getProtocolHeader();
            // A message with no header, or arriving when no protocol listener was given, is
            // dropped without a reply.
            if(aimProtocolHeader != null && protocolListener != null){
                JSONObject rspData = null;
                // On success each case sets the matching *_ACK_OK type; on AppHandlerException it
                // sets *_ACK_FAIL and leaves rspData null. Any other protocol type keeps its
                // received type and is still answered.
                switch(aimProtocolHeader.getProtocol()){
                    case DEPLOY:
                        try {
                            rspData = protocolListener.deployListener(aimProtocolHeader.getMc(),aimProtocolHeader.getTc(),aimProtocolHeader.getMode(),msg.getContent());
                            aimProtocolHeader.setProtocol(ProtocolType.DEPLOY_ACK_OK);
                        } catch (AppHandlerException e) {
                            aimProtocolHeader.setProtocol(ProtocolType.DEPLOY_ACK_FAIL);
                        }
                        break;
                    case REQUEST:
                        try {
                            rspData = protocolListener.requestListener(aimProtocolHeader.getMc(),aimProtocolHeader.getTc(),aimProtocolHeader.getMode(),msg.getContent());
                            aimProtocolHeader.setProtocol(ProtocolType.REQUEST_ACK_OK);
                        } catch (AppHandlerException e) {
                            aimProtocolHeader.setProtocol(ProtocolType.REQUEST_ACK_FAIL);
                        }
                        break;
                    case REPORT:
                        try {
                            rspData = protocolListener.reportListener(aimProtocolHeader.getMc(),aimProtocolHeader.getTc(),aimProtocolHeader.getMode(),msg.getContent());
                            aimProtocolHeader.setProtocol(ProtocolType.REPORT_ACK_OK);
                        } catch (AppHandlerException e) {
                            aimProtocolHeader.setProtocol(ProtocolType.REPORT_ACK_FAIL);
                        }
                        break;
                    case CONTROL:
                        try {
                            rspData = protocolListener.controlListener(aimProtocolHeader.getMc(),aimProtocolHeader.getTc(),aimProtocolHeader.getMode(),msg.getContent());
                            aimProtocolHeader.setProtocol(ProtocolType.CONTROL_ACK_OK);
                        } catch (AppHandlerException e) {
                            aimProtocolHeader.setProtocol(ProtocolType.CONTROL_ACK_FAIL);
                        }
                        break;
                    default:
                        break;
                }
                // Makes sure every reply carries a body, even after a failure or a null result
                // from the listener.
                if(rspData == null)
                    rspData = new JSONObject();

                // 交换收发方，将应答发回
                String temp = aimProtocolHeader.getFrom();
                aimProtocolHeader.setFrom(aimProtocolHeader.getTo());
                aimProtocolHeader.setTo(temp);

                msg.setContent(rspData);
                msg.setProtocolHeader(aimProtocolHeader);
                try {
                    DefaultConnector.this.pushMsg(msg);
                } catch (IOException e) {
                    // A failed reply is only logged, so the sending peer gets no answer for that
                    // message.
                    logger.warn("Can not send response message[{}], for {}", msg, e);
                }
            }
        }
    }
    private AimMessage createAimMessage(AimProtocolHeader aimProtocolHeader, JSONObject content) {
        return new AimMessage(aimProtocolHeader, content);
    }

	@Override
	protected AimProtocolHeader createProtocolHeader(String mc, String tc, ProtocolType type, byte mode, String from,
			String to, int sessionId) {
		AimProtocolHeader aimProtocolHeader = new AimProtocolHeader();
        aimProtocolHeader.setProtocol(type);
        aimProtocolHeader.setFrom(from);
        aimProtocolHeader.setTo(to);
        aimProtocolHeader.setRegion(RegionType.DEFAULT);
        aimProtocolHeader.setRequestCorrid(sessionId);
        aimProtocolHeader.setMc(mc);
        aimProtocolHeader.setTc(tc);
        aimProtocolHeader.setMode(mode);
        return aimProtocolHeader;
	}


	@Override
	protected synchronized void disconnect() {
		super.disconnect();
	}


	@Override
	protected String getFrom() {
		return this.from;
	}


	@Override
	protected String getTo() {
		// Returns null until register() has succeeded.
		return this.to;
	}
}
