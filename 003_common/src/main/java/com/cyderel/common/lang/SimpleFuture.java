package com.cyderel.common.lang;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future completed by whoever holds it: done(value) sets the value, cancel ends it with none.
 * Either one releases the threads waiting in get(). A cancel marks the future cancelled even when a
 * value arrived first: cancelling a running query's statement completes it, with an error, before
 * the cancel returns.
 */
public class SimpleFuture<V> implements Future<V> {

    private final CountDownLatch latch = new CountDownLatch(1);

    private volatile V value;

    private volatile boolean cancelled;

    public void done(V value) {
        this.value = value;
        latch.countDown();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        if (cancelled) {
            return false;
        }
        cancelled = true;
        latch.countDown();
        return true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isDone() {
        return latch.getCount() == 0;
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        latch.await();
        return value;
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (!latch.await(timeout, unit)) {
            throw new TimeoutException("Timed out after " + timeout + " " + unit);
        }
        return value;
    }
}
