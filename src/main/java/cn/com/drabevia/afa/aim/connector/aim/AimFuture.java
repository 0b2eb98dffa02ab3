/*
 * Tracks replies to outstanding requests. Each future stores itself under its id in one static map
 * shared by all connectors, and responseReceived removes the entry whose id matches a reply's
 * requestCorrid and completes it. A daemon watchdog thread, started when the class loads, scans
 * the map every 200 ms and fails unfinished futures whose time has run out; get on timeout and
 * cancel also remove their entry. A new future whose id is already in the map replaces the old
 * entry, so ids must be unique among pending requests.
 */
package cn.com.drabevia.afa.aim.connector.aim;

import cn.com.drabevia.afa.aim.connector.future.AbstractFuture;
import cn.com.drabevia.logging.Logger;
import cn.com.drabevia.logging.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Aim Future
 *
 */
class AimFuture extends AbstractFuture
{
    private static final Logger logger = LoggerFactory.getLogger(AimFuture.class);
    
    private static final Map<Integer, AimFuture> FUTURES = new ConcurrentHashMap<Integer, AimFuture>();
    private final int ID;
    /**
     * Held in nanoseconds, converted from the milliseconds given to the constructor: 15000 ms
     * becomes 15,000,000,000 ns.
     */
    private final long TIMEOUT;
    private final long BEGIN_TIME;
    static
    {
        // 'Future Watchdog Thread' checks for every request to see if it has timed out or not.
        Thread watchdogThread = new Thread(new FutureWatchdog());
        watchdogThread.setName("AimFuture-Watchdog");
        watchdogThread.setDaemon(true);
        watchdogThread.start();
    }
    
    /**
     * @param id it is the requestCorrid in the protocol header
     * @param timeout
     */
    public AimFuture(int id, long timeout)
    {
        // nanoTime only has meaning as a difference, which is how isTimeout uses it.
        BEGIN_TIME = System.nanoTime();
        ID = id;
        TIMEOUT = TimeUnit.MILLISECONDS.toNanos(timeout);
        // Put into the map only after the fields are set, because the watchdog thread may read the
        // future as soon as it is there.
        FUTURES.put(id, this);
    }

    @Override
    public <T> T get() throws InterruptedException, ExecutionException
    {
        try
        {
            // On timeout the entry is dropped first, so a late reply is discarded, and the
            // TimeoutException is rethrown wrapped in an ExecutionException.
            return get(TIMEOUT, TimeUnit.NANOSECONDS);
        }
        catch (TimeoutException e)
        {
            FUTURES.remove(ID);
            throw new ExecutionException(e);
        }
    }

    @Override
    public boolean cancel()
    {
        FUTURES.remove(ID);
        return super.cancel();
    }

    static void responseReceived(AimMessage responseMsg)
    {
        if (responseMsg == null)
        {
            throw new IllegalStateException("Response message cannot be null");
        }
        
        AimProtocolHeader protocolHeader = responseMsg.getProtocolHeader();
        int requestId = protocolHeader.getRequestCorrid();
        
        AimFuture future = FUTURES.remove(requestId);
        if (future == null)
        {
            logger.info(new StringBuilder("Discard an response message: ").append(responseMsg).toString());
            return;
        }
        else
        {
            // A register reply completes with the whole message, so the caller can tell
            // REGISTER_ACK_OK from a failure type in the header; other replies complete with just
            // their JSON content.
            if (requestId == AbstractAimConnector.ID_OF_REGISTER_MESSAGE)
            {
                future.setSuccess(responseMsg);
            }
            else
            {
                future.setSuccess(responseMsg.getContent());
            }
        }

    }
    
    private boolean isTimeout()
    {
        // Subtracting nanoTime readings stays correct even if the counter wraps, as long as the
        // gap fits in a long.
        if (System.nanoTime() - BEGIN_TIME > TIMEOUT)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    private static class FutureWatchdog implements Runnable
    {
        /**
         * The Aim Future Watchdog handle thread does not keep this object's call stack exception snapshot, so there is no need to initialize a complete exception.
         */
        private static final TimeoutException TIMEOUT_EXCEPTION = new TimeoutException();
        /**
         * One exception instance with an empty stack trace is shared by every timed-out future.
         */
        static
        {
            // Avoid filling the stack.
            TIMEOUT_EXCEPTION.setStackTrace(new StackTraceElement[0]);
        }
        
        @Override
        public void run()
        {
            while (true)
            {
                try
                {
                    // ConcurrentHashMap iteration tolerates entries being removed during the loop,
                    // whether by this thread or by responseReceived.
                    for (AimFuture future : FUTURES.values())
                    {
                        // If isDone() is false which shows that the AbstractFuture is running.
                        if (future != null && future.isDone() == false)
                        {
                            if (future.isTimeout())
                            {
                                // Removed before failing, so a reply that arrives afterwards finds
                                // no entry and is logged and discarded.
                                FUTURES.remove(future.ID);
                                future.setFailure(TIMEOUT_EXCEPTION);
                            }
                        }
                    }
                    // With a 200 ms poll, a future can fail up to about 200 ms after its timeout
                    // has passed.
                    Thread.sleep(200);
                }
                catch (Throwable e)
                {
                    // Catching everything, including an interrupt during the sleep, keeps the
                    // watchdog loop running for the life of the process.
                    e.printStackTrace();
                }
            }
        }
    }
}
