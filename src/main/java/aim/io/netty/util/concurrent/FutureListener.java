package aim.io.netty.util.concurrent;

/**
 * Listen to the result of a {@link Future}. The result can either be a success
 * or a failure.
 * 
 * Take care that this listener does not block too long, as this might cause
 * out-of-memory errors.
 */
public interface FutureListener<V> extends GenericFutureListener<Future<V>> {
	// Just a type alias
}
