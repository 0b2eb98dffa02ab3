package cn.com.drabevia.afa.aim.connector.util;

/**
 * AIM服务地址, IP+PORT. Used as a map key, so two URLs with the same ip and port are equal.
 */
public class URL {
	private final String ip;
	private final int port;

	public URL(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof URL)) {
			return false;
		}
		URL other = (URL) obj;
		return port == other.port && (ip == null ? other.ip == null : ip.equals(other.ip));
	}

	@Override
	public int hashCode() {
		return 31 * (ip == null ? 0 : ip.hashCode()) + port;
	}

	@Override
	public String toString() {
		return ip + ":" + port;
	}
}
