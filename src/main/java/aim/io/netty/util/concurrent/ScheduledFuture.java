/*
 * Joins this package's Future with the JDK's ScheduledFuture into one type.
 */
package aim.io.netty.util.concurrent;

public interface ScheduledFuture<V> extends Future<V>,
		java.util.concurrent.ScheduledFuture<V> {

}
