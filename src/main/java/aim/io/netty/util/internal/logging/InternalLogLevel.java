package aim.io.netty.util.internal.logging;

/**
 * Declared from least to most severe, so ordinal order follows severity.
 */
public enum InternalLogLevel {
	/**
	 * 'TRACE' log level.
	 */
	TRACE,

	/**
	 * 'DEBUG' log level.
	 */
	DEBUG,

	/**
	 * 'INFO' log level.
	 */
	INFO,

	/**
	 * 'WARN' log level.
	 */
	WARN,

	/**
	 * 'ERROR' log level.
	 */
	ERROR;
}
