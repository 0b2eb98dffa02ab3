/*
 * Checked exception that the IProtocolListener callbacks declare; its three constructors pass a
 * message, a cause or both to Exception.
 */
package cn.com.drabevia.afa.aim.connector;

public class AppHandlerException extends Exception {
	private static final long serialVersionUID = -7851335491595709976L;

	public AppHandlerException(String message) {
		super(message);
	}
	
	public AppHandlerException(Throwable cause) {
		super(cause);
	}
	
	public AppHandlerException(String message, Throwable cause) {
		super(message, cause);
	}
}
