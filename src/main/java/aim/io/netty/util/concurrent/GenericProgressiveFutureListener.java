package aim.io.netty.util.concurrent;

/**
 * Listens to the result of a {@link ProgressiveFuture}. The result can either
 * be success or failure. Take care that this listener does not block for too
 * long, as this might case out-of-memory error
 */
public interface GenericProgressiveFutureListener<F extends ProgressiveFuture<?>> extends GenericFutureListener<F>{
    /**
     * Called when the I/O operation managed by {@link ProgressiveFuture} makes some progress
     * 
     * @param future
     * 			the {@link ProgressiveFuture} which is called
     * @param progress
     * 			the progress of the I/O operation
     * @param total
     * 			the total size of the I/O operation
     */
    void operationProgressed(F future, long progress, long total) throws Exception;
}
