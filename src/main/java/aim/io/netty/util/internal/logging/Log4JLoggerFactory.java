package aim.io.netty.util.internal.logging;

import org.apache.log4j.Logger;

/**
 * An {@link InternalLoggerFactory} which creates
 * <a href="http://logging.apache.org/log4j/">Log4J</a> loggers.
 */
public class Log4JLoggerFactory extends InternalLoggerFactory {
    @Override
    public InternalLogger newInstance(String name) {
        // Log4J returns the existing logger for this name, or creates one.
        return new Log4JLogger(Logger.getLogger(name));
    }
}
