/*
 * Tracks one request from send to reply. putResponse stores the reply and opens the latch that
 * waitResponse waits on, and isTimeout measures the time since creation against the timeout.
 * executeInvokeCallback runs the async callback once and then returns the permit.
 */
package com.daldario.client.remoting;

import com.daldario.client.remoting.protocol.RemotingCommand;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One request waiting for its reply. An async request carries its
 * callback and the semaphore permit it holds; the permit is given back once the callback has run.
 */
public class ResponseFuture {
    private final long timeoutMillis;
    private final InvokeCallback invokeCallback;
    private final Semaphore semaphore;
    private final long beginTimestamp = System.currentTimeMillis();
    private final CountDownLatch countDownLatch = new CountDownLatch(1);
    private final AtomicBoolean callbackDone = new AtomicBoolean(false);

    private volatile RemotingCommand responseCommand;
    private volatile boolean sendRequestOK = true;
    private volatile Throwable cause;

    public ResponseFuture(long timeoutMillis, InvokeCallback invokeCallback, Semaphore semaphore) {
        this.timeoutMillis = timeoutMillis;
        this.invokeCallback = invokeCallback;
        this.semaphore = semaphore;
    }

    /**
     * Runs the callback at most once, then gives back the permit.
     */
    public void executeInvokeCallback() {
        // compareAndSet lets only the first caller through, so two threads calling at once run the
        // callback and release the permit once; when there is no callback, nothing runs and no
        // permit is released here.
        if (invokeCallback != null && callbackDone.compareAndSet(false, true)) {
            try {
                invokeCallback.operationComplete(this);
            } finally {
                // The release sits in finally so the permit comes back even when the callback
                // throws.
                if (semaphore != null) {
                    semaphore.release();
                }
            }
        }
    }

    public RemotingCommand waitResponse(final long timeoutMillis) throws InterruptedException {
        // Returns once the wait times out even if no reply came, and ignores the result of await,
        // so null means that no reply arrived in time or that null was put.
        this.countDownLatch.await(timeoutMillis, TimeUnit.MILLISECONDS);
        return this.responseCommand;
    }

    /**
     * The reply, or null when the send failed; wakes a waiting invokeSync.
     */
    public void putResponse(final RemotingCommand responseCommand) {
        this.responseCommand = responseCommand;
        this.countDownLatch.countDown();
    }

    public boolean isTimeout() {
        // Strictly greater than, so with timeoutMillis 3000 a future begun at time 10,000 counts
        // as timed out at 13,001 but not at 13,000.
        return System.currentTimeMillis() - this.beginTimestamp > this.timeoutMillis;
    }

    public InvokeCallback getInvokeCallback() {
        return invokeCallback;
    }

    public RemotingCommand getResponseCommand() {
        return responseCommand;
    }

    public long getBeginTimestamp() {
        return beginTimestamp;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public boolean isSendRequestOK() {
        return sendRequestOK;
    }

    public void setSendRequestOK(boolean sendRequestOK) {
        this.sendRequestOK = sendRequestOK;
    }

    public Throwable getCause() {
        return cause;
    }

    public void setCause(Throwable cause) {
        this.cause = cause;
    }
}
