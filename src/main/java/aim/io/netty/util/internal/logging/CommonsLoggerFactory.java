package aim.io.netty.util.internal.logging;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.LogFactory;

/**
 * An {@link InternalLoggerFactory} which creates
 * <a href="http://commons.apache.org/logging/">Apache Commons Logging</a>
 * loggers.
 */
public class CommonsLoggerFactory extends InternalLoggerFactory {
	Map<String, InternalLogger> loggerMap = new HashMap<String, InternalLogger>();

	/**
	 * Creates a new instance.
	 */
	@Override
	public InternalLogger newInstance(String name) {
		// Builds a new CommonsLogger on every call. The name is passed along so the wrapper keeps
		// it beside the Commons Log.
		return new CommonsLogger(LogFactory.getLog(name), name);
	}
}
