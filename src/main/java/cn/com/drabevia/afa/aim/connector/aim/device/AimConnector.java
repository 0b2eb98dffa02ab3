/*
 * Keeps connections from one device to one or more AIM servers and sends request, control, report
 * and deploy messages through a server that a dispatch policy picks. The constructor checks its
 * arguments, builds the dynamic listener, creates a shared NIO event loop group and tries every
 * URL; it fails unless at least one connects. Only connectors that connected at construction go
 * into connected_connectors. The listener later moves connectors between the connected and
 * disconnected maps, or connects a URL it has not seen before. Each send picks a URL, takes a
 * session id from a static counter that all instances share, and tries once more on IOException.
 * destroy releases everything, runs at most once, and ends the instance's use.
 */
package cn.com.drabevia.afa.aim.connector.aim.device;

import aim.io.netty.channel.EventLoopGroup;
import aim.io.netty.channel.nio.NioEventLoopGroup;

import cn.com.drabevia.afa.aim.connector.AimConnetorException;
import cn.com.drabevia.afa.aim.connector.IProtocolListener;
import cn.com.drabevia.afa.aim.connector.aim.IDynamicAimListener;
import cn.com.drabevia.afa.aim.connector.aim.ModeType;
import cn.com.drabevia.afa.aim.connector.aim.ProtocolType;
import cn.com.drabevia.afa.aim.connector.dispatchpolicy.DispatchPolicyFactory;
import cn.com.drabevia.afa.aim.connector.dispatchpolicy.IDispatchPolicy;
import cn.com.drabevia.afa.aim.connector.future.IFuture;
import cn.com.drabevia.afa.aim.connector.util.NamedThreadFactory;
import cn.com.drabevia.afa.aim.connector.util.URL;
import cn.com.drabevia.logging.Logger;
import cn.com.drabevia.logging.LoggerFactory;

import com.aim.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class AimConnector {
    private static final Logger logger = LoggerFactory.getLogger(AimConnector.class);
    /** 已连接成功的连接器 */
    private ConcurrentHashMap<URL, DefaultConnector> connected_connectors = new ConcurrentHashMap<>();
    /** 未成功建立连接的连接器 */
    private ConcurrentHashMap<URL, DefaultConnector> disconnected_connectors = new ConcurrentHashMap<>();
    /** 用于生成sessionId的原子类 */
    private static final AtomicInteger SESSIONID_GENERATOR = new AtomicInteger(1);

    /** IO线程池 */
    private EventLoopGroup ioEventLoopGroup;
    /**
     * deviceName, registerMc, registerTc, heartbeatInterval and protocolListener are handed
     * unchanged to every DefaultConnector that connect builds, including those the listener
     * creates after construction.
     */
    private String deviceName;
    private String registerMc;
    private String registerTc;
    private int heartbeatInterval;
    private IProtocolListener protocolListener;
    /** 服务端IP的动态配置监听器, handed to every connector before it connects */
    private IDynamicAimListener dynamicAimListener;
    /**
     * Volatile because setDispactchPolicy is public and can replace the policy while other threads
     * are sending; each send reads it once before choosing a URL.
     */
    private volatile IDispatchPolicy dispatchPolicy;
    /**
     * Read without the lock by every send and by destroy's fast path, and written only inside
     * destructionLock; it never goes back to false, so an instance cannot be used again after
     * destroy.
     */
    private volatile boolean destroyed;
    /**
     * Lets destroy run its teardown once even when several threads call it at the same time.
     */
    private ReentrantLock destructionLock = new ReentrantLock();

    /**
     * 使用应用连接器初始化connector，url指定要连接的AIM服务地址
     *
     * @param urls
     *            URL链表，代表一个或多个AIM服务的地址
     * @param deviceName
     *            外设在AIM中的标识
     * @param registerMc
     *            注册消息主码
     * @param registerTc
     *            注册消息次码
     * @param heartbeatInterval
     *            心跳间隔
     * @param protocolListener
     *            消息处理监听器
     * @throws AimConnetorException
     */
    public AimConnector(List<URL> urls, String deviceName, String registerMc, String registerTc, int heartbeatInterval,
            IProtocolListener protocolListener) throws AimConnetorException {
        // Passes a null policy name, so the policy is whatever DispatchPolicyFactory returns for
        // null.
        this(urls, deviceName, registerMc, registerTc, heartbeatInterval, null, protocolListener);
    }

    /**
     * 使用应用连接器初始化connector，urls指定要连接的一组AIM服务地址
     *
     * @param urls
     *            URL链表，代表一个或多个AIM服务的地址
     * @param deviceName
     *            外设在AIM中的标识
     * @param registerMc
     *            注册消息主码
     * @param registerTc
     *            注册消息次码
     * @param heartbeatInterval
     *            心跳间隔
     * @param dispatchPolicyName
     *            调度策略名称
     * @param protocolListener
     *            消息处理监听器
     * @throws AimConnetorException
     */
    public AimConnector(List<URL> urls, String deviceName, String registerMc, String registerTc, int heartbeatInterval,
            String dispatchPolicyName, IProtocolListener protocolListener) throws AimConnetorException {
        // Both checks run before any field is set or any thread is started, so an
        // IllegalArgumentException leaves nothing to release.
        if ((deviceName == null) || deviceName.isEmpty()) {
            throw new IllegalArgumentException("DeviceName cannot be null or empty");
        }
        if ((urls == null) || (urls.size() == 0)) {
            throw new IllegalArgumentException("Urls must contains one url at least");
        }
        this.deviceName = deviceName;
        this.registerMc = registerMc;
        this.registerTc = registerTc;
        this.heartbeatInterval = heartbeatInterval;
        this.protocolListener = protocolListener;
        // Must come before initConnectors, because connect hands dynamicAimListener to each
        // connector and would otherwise pass null.
        initListener();
        // The policy is set last, after connecting. The shorter constructor passes a null name
        // here. A failure of either step destroys what was made, so no IO threads stay.
        try {
            initConnectors(urls);
            setDispactchPolicy(dispatchPolicyName);
        } catch (AimConnetorException e) {
            destroy();
            throw e;
        }
    }

    /**
     * 初始化连接器，初始化IO线程池，创建connector并进行连接
     *
     * @param urls
     * @throws AimConnetorException
     */
    private void initConnectors(List<URL> urls) throws AimConnetorException {
        // A thread count of 0 makes Netty use its default size. All connectors share this group,
        // including ones added later, and only destroy shuts it down.
        ioEventLoopGroup = new NioEventLoopGroup(0, new NamedThreadFactory("Connector-IoWorker"));
        // Counts list entries, not distinct servers. For example, three URLs with two failures
        // carry on with one connector, while three failures out of three throw.
        int failedConnectCounter = 0;
        for (URL url : urls) {
            DefaultConnector defaultConnector = connect(url);
            // A connector that failed has already been destroyed in connect. It is dropped here
            // and not put in disconnected_connectors, so the listener's addAimServer will later
            // treat that URL as new.
            if (defaultConnector.isConnected()) {
                connected_connectors.put(url, defaultConnector);
            } else {
                failedConnectCounter++;
            }
        }
        if (failedConnectCounter == urls.size()) {
            throw new AimConnetorException("Failed to connect any server");
        }
    }

    /**
     * 连接指定地址url
     *
     * @param url
     * @return
     */
    private DefaultConnector connect(URL url) {
        // Built with the shared ioEventLoopGroup, so initConnectors must have created the group
        // before any call to this method.
        DefaultConnector connector = new DefaultConnector(url, deviceName, registerMc, registerTc, ioEventLoopGroup,
                heartbeatInterval, protocolListener);
        // Attached before connect() so the connector has the listener from its first moment on the
        // network.
        connector.setDynamicAimListener(dynamicAimListener);
        try {
            connector.connect();
        } catch (IOException e) {
            // The failure is only logged at debug level, so a refused connection is visible only
            // when debug logging is on. No caller keeps a failed connector, so it is destroyed.
            logger.debug(e.getMessage(), e);
            connector.destroy();
        }
        // Returned whether or not the connection succeeded; every caller checks isConnected() to
        // tell the two cases apart.
        return connector;
    }

    /**
     * 初始化连接监听器，对connector进行监控，若发生连线状况则进行维护
     */
    private void initListener() {
        // One listener serves the connectors made during construction and those created later by
        // addAimServer, so it is built before any of them connects.
        dynamicAimListener = new IDynamicAimListener() {
                // Moves the connector without destroying it, so addAimServer can put it back later
                // without reconnecting. A URL that is not in connected_connectors is ignored.
                @Override
                public void deleteAimServer(URL url) {
                    DefaultConnector connector = connected_connectors.get(url);
                    if (connector != null) {
                        connected_connectors.remove(url);
                        disconnected_connectors.put(url, connector);
                    }
                }

                // Has three cases: a parked connector is restored, a URL already known in either
                // map is left alone, and an unknown URL gets a fresh connection.
                @Override
                public void addAimServer(URL url) {
                    DefaultConnector connector = disconnected_connectors.get(url);
                    if (connector != null) {
                        disconnected_connectors.remove(url);
                        connected_connectors.put(url, connector);
                    } else {
                        if (connected_connectors.containsKey(url) || disconnected_connectors.containsKey(url)) {
                            return;
                        }
                        // Adds for new URLs are serialized on the map object. Two threads can both
                        // pass the check above, so the check is repeated after connecting and only
                        // the first connector is stored.
                        synchronized (connected_connectors) {
                            DefaultConnector addedConnector = connect(url);
                            if (addedConnector.isConnected() && !connected_connectors.containsKey(url)
                                    && !disconnected_connectors.containsKey(url)) {
                                connected_connectors.put(url, addedConnector);
                            }
                        }
                    }
                }
        };
    }

    /**
     * 设置调度策略
     *
     * @param dispatchPolicyName
     * @throws AimConnetorException
     */
    public void setDispactchPolicy(String dispatchPolicyName) throws AimConnetorException {
        // A failure in the factory propagates; when this is called from the constructor, that
        // failure triggers destroy.
        this.dispatchPolicy = DispatchPolicyFactory.getDispatchPolicy(dispatchPolicyName);
    }

    /**
     * 同步Request请求
     * 
     * @param mc
     * @param tc
     * @param mode
     * @param to
     * @param data
     * @param timeoutMillis
     * @return
     * @throws IOException
     * @throws TimeoutException
     */
    public JSONObject request(String mc, String tc, byte mode, String to, JSONObject data, int timeoutMillis)
            throws IOException, TimeoutException {
        // A null future means the connector was destroyed, and the blocking form turns that into
        // an IOException.
        IFuture future = request(mc, tc, mode, data, to, timeoutMillis);
        if (future == null) {
            throw new IOException("AimConnector had been destroyed");
        }
        try {
            // A TimeoutException cause is rethrown unchanged, so callers can tell a timeout from
            // other failures. Other causes become an IOException that carries only the cause's
            // message.
            return future.get();
        } catch (InterruptedException e) {
            throw new IOException(e.getMessage());
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof TimeoutException) {
                throw (TimeoutException) cause;
            }
            throw new IOException(cause.getMessage());
        }
    }

    /**
     * 异步Request请求，返回Future对象以供后续请求结果
     * 
     * @param mc
     * @param tc
     * @param mode
     * @param data
     * @param to
     * @param timeoutMillis
     * @return
     * @throws IOException
     */
    public IFuture request(String mc, String tc, byte mode, JSONObject data, String to, int timeoutMillis)
            throws IOException {
        // Checked before the destroyed flag, so a blank target throws IllegalArgumentException
        // even after destroy.
        if ((to == null) || to.isEmpty()) {
            throw new IllegalArgumentException("To cannot be null or empty");
        }
        if (isDestroyed()) {
            return null;
        }
        // Copies the keys so the policy chooses from a fixed list while listener threads change
        // the map.
        List<URL> urls = new ArrayList<>(connected_connectors.keySet());
        URL url = dispatchPolicy.selectUrl(urls);
        // The counter starts at 1 and is shared by all AimConnector instances in the JVM.
        // getAndIncrement wraps to negative values after Integer.MAX_VALUE.
        int sessionId = SESSIONID_GENERATOR.getAndIncrement();
        try {
            // Both attempts use the same URL and the same sessionId. The retry looks up the
            // connector again, so if the URL was removed in between, that lookup's IOException
            // reaches the caller.
            return connectedConnector(url).invoke(mc, tc, ProtocolType.REQUEST, mode, data, to, timeoutMillis,
                    sessionId);
        } catch (IOException e) {
            // 第一次失败后进行重试一次
            return connectedConnector(url).invoke(mc, tc, ProtocolType.REQUEST, mode, data, to, timeoutMillis,
                    sessionId);
        }
    }

    /**
     * The policy chose url from a copy of the keys, so a listener may have taken it out since.
     */
    private DefaultConnector connectedConnector(URL url) throws IOException {
        // A missing connector becomes an IOException so that it follows the same single-retry path
        // as a failed invoke.
        DefaultConnector connector = connected_connectors.get(url);
        if (connector == null) {
            throw new IOException("Connection to " + url + " is not available");
        }
        return connector;
    }

    /**
     * 同步Control请求
     * 
     * @param mc
     * @param tc
     * @param mode
     * @param to
     * @param data
     * @param timeoutMillis
     * @return
     * @throws IOException
     * @throws TimeoutException
     */
    public JSONObject control(String mc, String tc, byte mode, String to, JSONObject data, int timeoutMillis)
            throws IOException, TimeoutException {
        // Works like the blocking request but sends with ProtocolType.CONTROL through the
        // asynchronous control below.
        IFuture future = control(mc, tc, mode, data, to, timeoutMillis);
        if (future == null) {
            throw new IOException("AimConnector had been destroyed");
        }
        try {
            return future.get();
        } catch (InterruptedException e) {
            throw new IOException(e.getMessage());
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof TimeoutException) {
                throw (TimeoutException) cause;
            }
            throw new IOException(cause.getMessage());
        }
    }

    /**
     * 异步Control请求，返回Future对象以供后续请求结果
     * 
     * @param mc
     * @param tc
     * @param mode
     * @param data
     * @param to
     * @param timeoutMillis
     * @return
     * @throws IOException
     */
    public IFuture control(String mc, String tc, byte mode, JSONObject data, String to, int timeoutMillis)
            throws IOException {
        // The same checks apply as for request: a blank target throws, and a destroyed connector
        // returns null.
        if ((to == null) || to.isEmpty()) {
            throw new IllegalArgumentException("To cannot be null or empty");
        }
        if (isDestroyed()) {
            return null;
        }
        List<URL> urls = new ArrayList<>(connected_connectors.keySet());
        URL url = dispatchPolicy.selectUrl(urls);
        int sessionId = SESSIONID_GENERATOR.getAndIncrement();
        try {
            // Uses the same selection and retry as request; only the protocol type differs.
            return connectedConnector(url).invoke(mc, tc, ProtocolType.CONTROL, mode, data, to, timeoutMillis,
                    sessionId);
        } catch (IOException e) {
            // 第一次失败后进行重试一次
            return connectedConnector(url).invoke(mc, tc, ProtocolType.CONTROL, mode, data, to, timeoutMillis,
                    sessionId);
        }
    }

    /**
     * 同步report上报
     * 
     * @param mc
     * @param tc
     * @param mode
     * @param to
     * @param data
     * @param timeoutMillis
     * @return
     * @throws IOException
     * @throws TimeoutException
     */
    public JSONObject report(String mc, String tc, byte mode, String to, JSONObject data, int timeoutMillis)
            throws IOException, TimeoutException {
        // Works like the blocking request but sends with ProtocolType.REPORT.
        IFuture future = report(mc, tc, mode, data, to, timeoutMillis);
        if (future == null) {
            throw new IOException("AimConnector had been destroyed");
        }
        try {
            return future.get();
        } catch (InterruptedException e) {
            throw new IOException(e.getMessage());
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof TimeoutException) {
                throw (TimeoutException) cause;
            }
            throw new IOException(cause.getMessage());
        }
    }

    /**
     * 异步report上报，返回Future对象以供后续请求结果
     * 
     * @param mc
     * @param tc
     * @param mode
     * @param data
     * @param to
     * @param timeoutMillis
     * @return
     * @throws IOException
     */
    public IFuture report(String mc, String tc, byte mode, JSONObject data, String to, int timeoutMillis)
            throws IOException {
        if ((to == null) || to.isEmpty()) {
            throw new IllegalArgumentException("To cannot be null or empty");
        }
        if (isDestroyed()) {
            return null;
        }
        List<URL> urls = new ArrayList<>(connected_connectors.keySet());
        URL url = dispatchPolicy.selectUrl(urls);
        int sessionId = SESSIONID_GENERATOR.getAndIncrement();
        try {
            // The report is sent and retried once in the same way as a request, with the same URL
            // and session id on both tries.
            return connectedConnector(url).invoke(mc, tc, ProtocolType.REPORT, mode, data, to, timeoutMillis,
                    sessionId);
        } catch (IOException e) {
            // 第一次失败后进行重试一次
            return connectedConnector(url).invoke(mc, tc, ProtocolType.REPORT, mode, data, to, timeoutMillis,
                    sessionId);
        }
    }

    /**
     * 同步deploy请求
     * 
     * @param mc
     * @param tc
     * @param mode
     * @param to
     * @param data
     * @param timeoutMillis
     * @return
     * @throws IOException
     * @throws TimeoutException
     */
    public JSONObject deploy(String mc, String tc, byte mode, String to, JSONObject data, int timeoutMillis)
            throws IOException, TimeoutException {
        // Works like the blocking request but sends with ProtocolType.DEPLOY.
        IFuture future = deploy(mc, tc, mode, data, to, timeoutMillis);
        if (future == null) {
            throw new IOException("AimConnector had been destroyed");
        }
        try {
            return future.get();
        } catch (InterruptedException e) {
            throw new IOException(e.getMessage());
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof TimeoutException) {
                throw (TimeoutException) cause;
            }
            throw new IOException(cause.getMessage());
        }
    }

    /**
     * 异步deploy请求，返回Future对象以供后续请求结果
     * 
     * @param mc
     * @param tc
     * @param mode
     * @param data
     * @param to
     * @param timeoutMillis
     * @return
     * @throws IOException
     */
    public IFuture deploy(String mc, String tc, byte mode, JSONObject data, String to, int timeoutMillis)
            throws IOException {
        if ((to == null) || to.isEmpty()) {
            throw new IllegalArgumentException("To cannot be null or empty");
        }
        if (isDestroyed()) {
            return null;
        }
        List<URL> urls = new ArrayList<>(connected_connectors.keySet());
        URL url = dispatchPolicy.selectUrl(urls);
        int sessionId = SESSIONID_GENERATOR.getAndIncrement();
        try {
            // The deploy message goes to the URL the policy chose, with one retry on IOException.
            return connectedConnector(url).invoke(mc, tc, ProtocolType.DEPLOY, mode, data, to, timeoutMillis,
                    sessionId);
        } catch (IOException e) {
            // 第一次失败后进行重试一次
            return connectedConnector(url).invoke(mc, tc, ProtocolType.DEPLOY, mode, data, to, timeoutMillis,
                    sessionId);
        }
    }

    /**
     * 解注册消息给所有已连接的AIM服务并销毁
     * 
     * @param registerMc
     * @param registerTc
     * @param data
     * @throws IOException
     */
    public void unregister(String registerMc, String registerTc, JSONObject data) throws IOException {
        // Returns silently after destroy, so a second call to unregister does nothing.
        if (isDestroyed()) {
            return;
        }
        List<IOException> exceptions = new ArrayList<>();
        // One session id is shared by the unregister message sent to every server.
        int sessionId = SESSIONID_GENERATOR.getAndIncrement();
        // Only connected servers get the message; parked connectors in disconnected_connectors are
        // only destroyed.
        for (DefaultConnector connector : connected_connectors.values()) {
            try {
                connector.invoke(registerMc, registerTc, ProtocolType.REGISTER, ModeType.UNREGISTER.getValue(), data,
                        null, sessionId);
            } catch (IOException e) {
                // Failures are collected instead of thrown, so every server still gets its message
                // and destroy still runs.
                exceptions.add(
                        new IOException("Failed to unregister from " + connector.getTo() + connector.getUrl(), e));
            }
        }
        // Runs before any error is thrown, so the instance is torn down even when some servers
        // failed to unregister.
        destroy();
        if (exceptions.size() > 0) {
            throw wrap(exceptions);
        }
    }

    private IOException wrap(List<IOException> exceptions) {
        // A single failure is returned unchanged and keeps its cause. Several failures are joined
        // into one message, one line each, and their causes are dropped.
        if (exceptions.size() == 1) {
            return exceptions.get(0);
        }
        StringBuilder message = new StringBuilder();
        for (IOException exception : exceptions) {
            message.append(exception.getMessage() + "\n");
        }
        return new IOException(message.toString());
    }

    /**
     * 销毁所有Connector，释放IO线程池以及各种资源
     */
    public void destroy() {
        // The volatile fast path avoids taking the lock once destroyed; the second check under the
        // lock stops a waiting thread from tearing down again.
        if (isDestroyed()) {
            return;
        }
        destructionLock.lock();
        try {
            if (isDestroyed()) {
                return;
            }
            // Connectors are destroyed before the event loop group they run on is shut down.
            for (DefaultConnector connector : connected_connectors.values()) {
                connector.destroy();
            }
            for (DefaultConnector connector : disconnected_connectors.values()) {
                connector.destroy();
            }
            // Null when initConnectors never ran.
            if (ioEventLoopGroup != null) {
                ioEventLoopGroup.shutdownGracefully();
            }
            connected_connectors.clear();
            disconnected_connectors.clear();
            // Set only after everything has been released, so a thread that was waiting on the
            // lock sees true and returns.
            setDestroyed(true);
        } finally {
            destructionLock.unlock();
        }
    }

    private boolean isDestroyed() {
        return this.destroyed;
    }

    /**
     * Called only from destroy, with true, while the lock is held.
     */
    private void setDestroyed(boolean destroyed) {
        this.destroyed = destroyed;
    }
}
