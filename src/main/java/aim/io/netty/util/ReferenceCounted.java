package aim.io.netty.util;

/**
 * An object whose lifetime follows a count: retain raises it and release lowers it.
 */
public interface ReferenceCounted {
	/**
	 * Returns the reference count value
	 */
	int refCnt();

	ReferenceCounted retain();
	
	ReferenceCounted retain(int increment);
	
	boolean release();
	
	boolean release(int decrement);
}
