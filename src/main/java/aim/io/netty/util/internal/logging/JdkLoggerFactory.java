/*
 * Creates internal loggers backed by java.util.logging, one for each requested logger name.
 */
package aim.io.netty.util.internal.logging;

import java.util.logging.Logger;

public class JdkLoggerFactory extends InternalLoggerFactory {
	@Override
	public InternalLogger newInstance(String name) {
		return new JdkLogger(Logger.getLogger(name));
	}
}
