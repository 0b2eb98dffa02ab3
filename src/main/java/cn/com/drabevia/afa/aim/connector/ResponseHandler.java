/*
 * Last handler in each connection's pipeline. It hands decoded messages to the connector and sends
 * a heartbeat when the channel goes idle. When a pipeline error occurs or a heartbeat fails, it
 * drops the server from the dynamic listener and closes the channel. The closed channel makes
 * isConnected false, so the connector's reconnect watcher retries on its 5-second cycle.
 */
package cn.com.drabevia.afa.aim.connector;

import aim.io.netty.channel.ChannelFuture;
import aim.io.netty.channel.ChannelFutureListener;
import aim.io.netty.channel.ChannelHandlerContext;
import aim.io.netty.channel.SimpleChannelInboundHandler;
import aim.io.netty.handler.timeout.IdleStateEvent;

import cn.com.drabevia.afa.aim.connector.aim.AimMessage;
import cn.com.drabevia.afa.aim.connector.aim.AimProtocolHeader;
import cn.com.drabevia.afa.aim.connector.aim.IDynamicAimListener;
import cn.com.drabevia.afa.aim.connector.aim.ProtocolType;
import cn.com.drabevia.afa.aim.connector.aim.RegionType;
import cn.com.drabevia.logging.Logger;
import cn.com.drabevia.logging.LoggerFactory;

/**
 * 客户端消息处理器
 *
 * @param <T>
 *            消息类型
 */
class ResponseHandler<T> extends SimpleChannelInboundHandler<Object> {
	private static final Logger logger = LoggerFactory.getLogger(ResponseHandler.class);

	private AbstractConnector<T> connector;
	/**
	 * Captured when the channel is set up; it may be null, and each use checks for that.
	 */
	private IDynamicAimListener listener;
	public ResponseHandler(AbstractConnector<T> connector, IDynamicAimListener listener) {
		this.connector = connector;
		this.listener = listener;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
		// The cast is unchecked; the codec ahead of this handler is expected to produce T.
		this.connector.messageReceived((T) msg);
	}

	/**
	 * Any pipeline exception removes this server from the dynamic listener, if one is set, and
	 * closes the channel. The reconnect watcher can then reconnect.
	 */
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		logger.error(cause.getMessage(), cause);
		if (listener != null) {
			listener.deleteAimServer(connector.getUrl());
		}
		ctx.close();
	}
	
	@Override
	public void userEventTriggered(final ChannelHandlerContext ctx, final Object evt) throws Exception {
        // The connector's idle handler only fires all-idle events, after the heartbeat interval
        // plus 20 seconds with no reads or writes, which is 320 seconds by default.
        if (evt instanceof IdleStateEvent) {
        	//应用结点信息
        	AimProtocolHeader protocolHeader = new AimProtocolHeader();
            protocolHeader.setFrom(this.connector.getFrom());
            protocolHeader.setTo(this.connector.getTo()); 
            protocolHeader.setProtocol(ProtocolType.ACTIVE);
            protocolHeader.setRegion(RegionType.DEFAULT);
            
            AimMessage heartbeatMsg = new AimMessage(protocolHeader);
            // A failed heartbeat is treated like a broken link: the server leaves the listener and
            // the channel is closed, leaving recovery to the reconnect watcher.
            ctx.writeAndFlush(heartbeatMsg).addListener(new ChannelFutureListener(){

				@Override
				public void operationComplete(ChannelFuture future)
						throws Exception {					
					if(future.isSuccess()){
						logger.debug("Heartbeat message had been sent");
					}else{
						logger.warn("Heartbeat message cannot be sent", future.cause());
						if (listener != null) {
							listener.deleteAimServer(connector.getUrl());
						}
						ctx.close();
					}
				}
            	
            });
        }
    }
}
