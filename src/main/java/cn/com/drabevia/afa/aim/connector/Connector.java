package cn.com.drabevia.afa.aim.connector;

import cn.com.drabevia.afa.aim.connector.future.IFuture;

import java.io.IOException;

/**
 * 客户端抽象接口
 *
 * @param <T>
 *            消息类型
 */
public interface Connector<T> {
	/**
	 * 建立连接
	 */
	void connect() throws IOException;

	/**
	 * 销毁
	 */
	void destroy();

	/**
	 * 发送消息
	 *
	 * @param msg
	 * @param timeoutMillis
	 *            超时时间
	 */
	IFuture send(T msg, int timeoutMillis) throws IOException;
	

	 /**
     * 设置消息监听器
     *
     * @param messageListener
     */
    void setMessageListener(MessageListener<T> messageListener);

    /**
     * 启动或禁用 Nagle 算法. 设置为 TRUE 时关闭 Nagle 算法
     *
     * @param on
     */
    void setTcpNoDelay(boolean on);

    /**
     * 配置SO_LINGER参数
     *
     * @param linger
     */
    void setSoLinger(int linger);

    /**
     * 设置  SO_KEEPALIVE参数.
     *
     * @param on
     */
    void setSoKeepAlive(boolean on);

	
	/**
	 * 当前连接是否可用.
	 */
	boolean isConnected();
	

	/**
	 * One-way write. Unlike send, it returns no response future.
	 */
	void pushMsg(T msg) throws IOException;
}
