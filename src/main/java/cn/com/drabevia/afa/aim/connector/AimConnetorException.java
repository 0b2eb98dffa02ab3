/*
 * Checked exception carrying a message, a cause or both, each passed straight to the matching
 * Exception constructor.
 */
package cn.com.drabevia.afa.aim.connector;

public class AimConnetorException extends Exception {
	private static final long serialVersionUID = -6315943862693216960L;

	public AimConnetorException(String message) {
		super(message);
	}
	
	public AimConnetorException(Throwable cause) {
		super(cause);
	}
	
	public AimConnetorException(String message, Throwable cause) {
		super(message, cause);
	}
}
