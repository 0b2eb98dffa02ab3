package cn.com.drabevia.afa.aim.connector;

/**
 * 消息监听器
 *
 * @param <T>
 *            消息类型
 */
public interface MessageListener<T> {
	/**
	 * Called on the channel's event-loop thread for each decoded message, so it should return
	 * quickly.
	 */
	void messageReceived(T msg);
}
