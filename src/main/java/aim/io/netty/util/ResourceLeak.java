package aim.io.netty.util;

/**
 * A per-resource handle for ResourceLeakDetector. record marks points of access, and close stops
 * the leak warning.
 */
public interface ResourceLeak {
	/**
	 * Records the caller's current stack trace so that the
	 * {@link ResourceLeakDetector} can tell where the leaked resource was
	 * accessed lastly.
	 */
	void record();

	/**
	 * Close the leak so that {@link ResourceLeakDetector} does not warn about
	 * leaked resources
	 */
	boolean close();
}
