package aim.io.netty.handler.timeout;

/**
 * An enum that represents the idle state of a {@link Channel}.
 */
public enum IdleState {
	/**
	 * No data was received for a while.
	 */
	READER_IDLE,
	/**
	 * No data was sent for a while.
	 */
	WRITER_IDLE,
	/**
	 * No data was either received or sent for a while.
	 */
	ALL_IDLE
}
