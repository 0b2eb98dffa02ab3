package cn.com.drabevia.afa.aim.connector.dispatchpolicy;

import cn.com.drabevia.afa.aim.connector.util.URL;

import java.io.IOException;
import java.util.List;

/**
 * 调度策略: picks the server a call goes to.
 */
public interface IDispatchPolicy {
	/**
	 * @param urls
	 *            已连接的AIM服务地址
	 * @throws IOException
	 *             when no server is connected
	 */
	URL selectUrl(List<URL> urls) throws IOException;
}
