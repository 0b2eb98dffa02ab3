/*
 * Stand-in for the maker's logging library, which no registry serves.
 */
package cn.com.drabevia.logging;

import aim.io.netty.util.internal.logging.InternalLoggerFactory;

/**
 * Hands out loggers backed by netty's InternalLoggerFactory, which picks SLF4J, Log4J or JDK
 * logging by what is present.
 */
public final class LoggerFactory {

	private LoggerFactory() {
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(InternalLoggerFactory.getInstance(clazz));
	}
}
