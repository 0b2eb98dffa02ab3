/*
 * Keeps one client TCP connection to the URL's host and port, with a background watcher that
 * reconnects it. connect() builds a Bootstrap whose pipeline holds the subclass codec, an idle
 * detector and ResponseHandler; doConnect() then opens the channel and starts the watcher, which
 * calls reconnect() every 5 seconds while the channel is inactive. Decoded messages come back
 * through ResponseHandler to messageReceived and the MessageListener, while send and pushMsg write
 * to the current channel and block until the write ends. Connecting, reconnecting, disconnecting
 * and destroying all lock the connector, and the watcher takes the same lock, so these steps never
 * overlap.
 */
package cn.com.drabevia.afa.aim.connector;

import aim.io.netty.bootstrap.Bootstrap;
import aim.io.netty.channel.Channel;
import aim.io.netty.channel.ChannelFuture;
import aim.io.netty.channel.ChannelInitializer;
import aim.io.netty.channel.ChannelOption;
import aim.io.netty.channel.ChannelPipeline;
import aim.io.netty.channel.EventLoopGroup;
import aim.io.netty.channel.socket.SocketChannel;
import aim.io.netty.channel.socket.nio.NioSocketChannel;
import aim.io.netty.handler.codec.ByteToMessageCodec;
import aim.io.netty.handler.timeout.IdleStateHandler;

import cn.com.drabevia.afa.aim.connector.aim.IDynamicAimListener;
import cn.com.drabevia.afa.aim.connector.future.IFuture;
import cn.com.drabevia.afa.aim.connector.util.NamedThreadFactory;
import cn.com.drabevia.afa.aim.connector.util.URL;
import cn.com.drabevia.logging.Logger;
import cn.com.drabevia.logging.LoggerFactory;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 通信客户的抽象实现类
 *
 * @param <T>
 *            消息类型
 */
public abstract class AbstractConnector<T> implements Connector<T> {

	private static final Logger logger = LoggerFactory.getLogger(AbstractConnector.class);

	// 连接
	private final URL url;

	/**
	 * Socket options in the order they were set. initBootstrap copies them into a Bootstrap, and
	 * it runs only from connect(), so the watcher's reconnects keep the options from the last
	 * connect().
	 */
	private final Map<ChannelOption<?>, Object> options = new LinkedHashMap<ChannelOption<?>, Object>();

	// 消息监听器
	private volatile MessageListener<T> messageListener;

	// 服务端IP的动态配置监听器
	private IDynamicAimListener aimListener;

	// 是否已被销毁
	private volatile boolean destroyed ;

	/**
	 * Single-thread pool that runs only the reconnect watcher; destroy shuts it down for good.
	 */
	private final ScheduledThreadPoolExecutor reconnectExecutorService = new ScheduledThreadPoolExecutor(1,
			new NamedThreadFactory("Connector-ReconnectWorker", true));

	// 重连接Future
	private volatile ScheduledFuture<?> reconnectFuture;

	// 重试连接的记数器
	private AtomicInteger reconnectFailedCount = new AtomicInteger(0);
	/**
	 * Tells the watcher whether the current failure streak was already logged at error level; it
	 * is reset together with the counter after each successful connect.
	 */
	private AtomicBoolean hasWroteReconnectErrorLog = new AtomicBoolean(false);

	// 重连接失败时每隔多少次输出一次告警日志
	private static final int RECONNECT_FAILED_WARNING_INTERVAL = 10;
	// 重连接的时间间隔
	private static final int RECONNECT_INTERVAL = 5;

	// 默认的心跳间隔, 单位是秒
	private static final int DEFAULT_HEARTBEAT_INTERVAL = 300;
	/**
	 * Read each time a channel is initialised, so a change reaches the next connection, including
	 * one opened by the watcher.
	 */
	private int heartbeatInterval;

	private volatile Bootstrap bootstrap;
	private volatile EventLoopGroup bossGroup;
	private volatile Channel channel;

	/**
	 * A heartbeat of 0 or less falls back to 300 seconds, which makes the pipeline's idle timeout
	 * 320 seconds.
	 */
	protected AbstractConnector(URL url, EventLoopGroup bossGroup, int heartbeatInterval) {
		if (url == null) {
			throw new IllegalArgumentException("Host cannot be null or empty");
		}

		if (url.getIp() == null || url.getIp().isEmpty()) {
			throw new IllegalArgumentException("Host cannot be null or empty");
		}

		this.url = url;
		// 共享线程组
		this.bossGroup = bossGroup;
		this.heartbeatInterval = heartbeatInterval > 0 ? heartbeatInterval : DEFAULT_HEARTBEAT_INTERVAL;
	}

	public synchronized void connect() throws IOException {
		if (isDestroyed()) {
			throw new IllegalStateException("Connector had been destroyed");
		}

		if (isConnected()) {
			return;
		}

		if (messageListener == null) {
			throw new IllegalArgumentException("MessageListener cannot be null");
		}

		// A fresh Bootstrap is built on every connect(), so options set since the last call take
		// effect; the watcher's reconnects reuse this one.
		initBootstrap();
		// On failure, any watcher left over from an earlier success is cancelled, so a failed
		// explicit connect leaves no background retries, and the caller gets the error as an
		// IOException.
		try {
			doConnect();
		} catch (Throwable e) {
			// 取消重连
			cancelReconnectFuture();

			throwIOException(e);
		}
	}

	private synchronized void initBootstrap() {
		bootstrap = new Bootstrap();
		bootstrap.group(bossGroup);
		bootstrap.channel(NioSocketChannel.class);
		// initChannel runs once for each new channel, so every connection gets its own codec, idle
		// and response handlers, plus whatever aimListener is set at that moment.
		bootstrap.handler(new ChannelInitializer<SocketChannel>() {
			public void initChannel(SocketChannel ch) throws Exception {
				ChannelPipeline pipeline = ch.pipeline();

				// 协议编解码器
				pipeline.addLast(newProtocolCodec());
				// 读写空闲超时设置为心跳间隔+20秒, 不单独检测读空闲和写空闲
				pipeline.addLast(new IdleStateHandler(0, 0, heartbeatInterval + 20, TimeUnit.SECONDS));
				// 接口消费的处理器
				pipeline.addLast(new ResponseHandler<T>(AbstractConnector.this, aimListener));
			}
		});

		for (ChannelOption<?> option : options.keySet()) {
			// The raw cast lets each option take its stored Object value; the typed setters paired
			// each key with a matching value.
			bootstrap.option((ChannelOption<Object>) option, options.get(option));
		}
	}

	protected abstract ByteToMessageCodec<T> newProtocolCodec();

	/**
	 * Returns quietly if the connector is destroyed or already active, so calls from the watcher
	 * do nothing once the link is up or the connector is gone.
	 */
	protected synchronized void doConnect() throws IOException {
		if (isDestroyed() || isConnected()) {
			return;
		}

		// 先关闭老的连接
		Channel oldChannel = this.channel;
		if (oldChannel != null) {
			// The previous channel is closed so that it is not left open once this.channel points
			// to the new one.
			oldChannel.close();
		}

		try {
			// sync() blocks the calling thread, which still holds the connector lock, until the
			// connect attempt ends.
			ChannelFuture future = this.bootstrap.connect(this.url.getIp(), this.url.getPort()).sync();

			if (future.isSuccess()) {
				this.channel = future.channel();
				//初始化失败重试Future
				initReconnectFuture();

				// A success ends the failure streak, so the next failure is logged at error level
				// again and counting restarts at 1.
				this.hasWroteReconnectErrorLog.set(false);
				this.reconnectFailedCount.set(0);
			} else {
				// The failed future's cause is thrown, so the catch below reports it like any
				// other error.
				throw future.cause();
			}
		} catch (Throwable e) {
			throwIOException(e);
		}
	}

	/**
	 * Overridable hook that the watcher calls; by default it is a plain doConnect.
	 */
	protected synchronized void reconnect() throws IOException {
		doConnect();
	}

	/**
	 * Waits for the close, so a caller reading isConnected next sees the link as down. On the
	 * channel's own IO thread the close runs at once.
	 */
	protected synchronized void disconnect() {
		if(this.channel != null){
			this.channel.close().awaitUninterruptibly();
		}
	}

	/**
	 * The flag is set first so doConnect and the watcher do nothing from here on. The watcher is
	 * cancelled before the channel closes so it cannot reopen it. The shared EventLoopGroup is
	 * left to whoever passed it in, since other connectors may still run on it.
	 */
	public synchronized void destroy() {
		destroyed = true;

		cancelReconnectFuture();

		disconnect();
		// Once shut down, no watcher runs again; connect() throws after destroy, so no new watcher
		// can be scheduled.
		reconnectExecutorService.shutdownNow();
	}

	protected void messageReceived(T msg) {
		// ResponseHandler calls this on the channel's IO thread for each decoded message.
		messageListener.messageReceived(msg);
	}

	public void pushMsg(T msg) throws IOException {
		// 检测状态
		checkConnector();

		ChannelFuture channelFuture = channel.writeAndFlush(msg);
		// Blocks until the write completes, so a failed write reaches the caller as an
		// IOException.
		channelFuture.syncUninterruptibly();

		if (!channelFuture.isSuccess()) {
			throwIOException(channelFuture.cause());
		}
	}

	public IFuture send(T msg, int timeoutMillis) throws IOException {
		 // 检测状态
        checkConnector();

        // The response future is created before writing; if the write fails, it is cancelled and
        // no future is returned.
        IFuture responseFuture = createFuture(msg, timeoutMillis);

        ChannelFuture channelFuture = channel.writeAndFlush(msg);
        channelFuture.syncUninterruptibly();     
        
        if(!channelFuture.isSuccess()){
        	responseFuture.cancel();
        	throwIOException(channelFuture.cause());
        }
		return responseFuture;
	}

	public URL getUrl() {
		return url;
	}
	
	public void setDynamicAimListener(IDynamicAimListener listener) {
		this.aimListener = listener;
	}
	
	/**
	 * 获取服务端Ip动态服务监听器
	 */
	protected IDynamicAimListener getDynamicAimListener() {
		return aimListener;
	}
	
	private void checkConnector() throws IOException {
		// 连接已经被销毁
        if (isDestroyed()) {
            // Destroyed is checked first, so a destroyed connector reports that, even though its
            // channel is also down.
            throw new IOException("Connector had been destroyed");
        }

        if (!isConnected()) {
            throw new IOException("Connection is not available");
        }
	}
	
	protected abstract IFuture createFuture(T msg, int timeoutMillis);
	
	/**
	 * 当前结点，应用的IP+PORT
	 */
	protected abstract String getFrom();
	
	/**
	 * 服务结点,服务端IP+PORT
	 */
	protected abstract String getTo();

	public void setMessageListener(MessageListener<T> messageListener) {
		ensureConfigOperation();
		this.messageListener = messageListener;
	}

	public void setTcpNoDelay(boolean on) {
		ensureConfigOperation();
		// Only stored here; it is applied on the next connect(), not on the watcher's reconnects.
		options.put(ChannelOption.TCP_NODELAY, on);
	}

	public void setSoLinger(int linger) {
		ensureConfigOperation();
		options.put(ChannelOption.SO_LINGER, linger);
	}

	public void setSoKeepAlive(boolean on) {
		ensureConfigOperation();
		options.put(ChannelOption.SO_KEEPALIVE, on);
	}

	protected void setHeartbeatInterval(int heartbeatInterval) {
		ensureConfigOperation();
		// Unlike the constructor, no fallback to 300 applies here: a value of 0 gives an idle
		// timeout of 20 seconds.
		this.heartbeatInterval = heartbeatInterval;
	}

	public boolean isConnected() {
		if (channel != null) {
			// False before the first successful connect, since channel is still null then.
			return channel.isActive();
		}
		return false;
	}

	private boolean isDestroyed() {
		return destroyed;
	}

	protected Channel getChannel() {
		return channel;
	}

	/**
	 * Guards every setter, so configuration is only allowed while no channel is active.
	 */
	private void ensureConfigOperation() {
		if (isConnected()) {
			throw new IllegalStateException("Connector has bean connected");
		}
	}

	/**
	 * Always throws: an IOException is rethrown unchanged, and anything else is wrapped with its
	 * message and cause.
	 */
	private void throwIOException(Throwable e) throws IOException {
		if (e instanceof IOException) {
			throw (IOException) e;
		}

		throw new IOException(e.getMessage(), e);
	}

	private synchronized void initReconnectFuture() {
		// Only one watcher exists at a time: a live one is kept, and a cancelled one is replaced.
		if (this.reconnectFuture != null && !this.reconnectFuture.isCancelled()) {
			return;
		}

		// Uses a fixed delay: the first check comes 5 seconds after the connect, then 5 seconds
		// after each run ends, so a slow reconnect never overlaps the next run.
		this.reconnectFuture = this.reconnectExecutorService.scheduleWithFixedDelay(new Runnable() {

			@Override
			public void run() {
				//如果已经连接，直接返回
				if(isConnected() == true)
					return;
				
				// The unlocked check above skips the lock while the link is up. Under the lock,
				// the watcher checks again that destroy or a failed connect did not cancel it
				// while it waited.
				synchronized (AbstractConnector.this) {
					// 已经被取消就直接返回
					if (reconnectFuture ==null || reconnectFuture.isCancelled()) {
						return;
					}
					
					// Logged only until the first failure of a streak, so a dead server does not
					// add a line every 5 seconds.
					if (!hasWroteReconnectErrorLog.get() && logger.isInfoEnabled()) {
						logger.info(new StringBuilder().append("Reconnect to ").append(url).toString());
					}
					try {
						reconnect();

						// reconnect also returns normally when it did nothing, as after destroy,
						// so the link is checked before the server is registered again.
						if(isConnected() == true && aimListener != null){
							// A restored connection is registered with the dynamic listener again, if one is set.
							aimListener.addAimServer(url);
						}
					} catch (Throwable t) {
						// Catching everything keeps the task alive, because an exception escaping
						// run would stop scheduleWithFixedDelay from running it again. The first
						// failure logs an error, then every 10th failure logs a warning, for
						// example at counts 10, 20 and 30.
						int failedCount = reconnectFailedCount.incrementAndGet();

						if (!hasWroteReconnectErrorLog.get()) {
							hasWroteReconnectErrorLog.set(true);

							if (logger.isErrorEnabled()) {
								logger.error(new StringBuilder("Cannot reconnect to ").append(url).append(", caused by ").toString(), t);
							}
						} else if (failedCount % RECONNECT_FAILED_WARNING_INTERVAL == 0) {
							if (logger.isWarnEnabled()) {
								logger.warn(new StringBuilder("Cannot reconnect to ").append(url).append(", caused by ").toString(), t);
							}
						}
					}
				}
			}
		}, RECONNECT_INTERVAL, RECONNECT_INTERVAL, TimeUnit.SECONDS);
	}

	private synchronized void cancelReconnectFuture() {
		// 取消重连接服务
		try {
			// cancel(true) interrupts a running watcher, and purge drops the cancelled task from
			// the queue. Since the watcher's body holds the connector lock, this waits for any
			// reconnect attempt in progress. Errors are only logged, so connect and destroy still
			// finish.
			if (reconnectFuture != null && !reconnectFuture.isDone()) {
				reconnectFuture.cancel(true);
				reconnectExecutorService.purge();
			}
		} catch (Throwable e) {
			logger.warn(e.getMessage(), e);
		}
	}
}
