/*
 * Stand-in for the maker's logging library, which no registry serves.
 */
package cn.com.drabevia.logging;

import aim.io.netty.util.internal.logging.InternalLogger;

/**
 * Hands each call on to a netty InternalLogger, which formats the {} placeholders.
 */
public final class Logger {

	private final InternalLogger logger;

	Logger(InternalLogger logger) {
		this.logger = logger;
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	public boolean isWarnEnabled() {
		return logger.isWarnEnabled();
	}

	public boolean isErrorEnabled() {
		return logger.isErrorEnabled();
	}

	public void debug(String msg) {
		logger.debug(msg);
	}

	public void debug(String msg, Throwable t) {
		logger.debug(msg, t);
	}

	public void info(String msg) {
		logger.info(msg);
	}

	public void info(String format, Object arg1, Object arg2) {
		logger.info(format, arg1, arg2);
	}

	public void warn(String msg, Throwable t) {
		logger.warn(msg, t);
	}

	public void warn(String format, Object arg1, Object arg2) {
		logger.warn(format, arg1, arg2);
	}

	public void error(String msg, Throwable t) {
		logger.error(msg, t);
	}
}
