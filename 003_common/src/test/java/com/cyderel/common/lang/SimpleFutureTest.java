/*
 * Exercises SimpleFuture's three paths: done releasing a thread blocked in get, cancel after done
 * still setting the cancelled flag, and get returning null once cancelled without a value.
 */
package com.cyderel.common.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class SimpleFutureTest {

    @Test
    void doneReleasesWaitingGet() throws Exception {
        SimpleFuture<String> future = new SimpleFuture<>();
        // The blocking get runs on the common pool; its checked exceptions are wrapped because a
        // Supplier cannot throw them.
        CompletableFuture<String> waiter = CompletableFuture.supplyAsync(() -> {
            try {
                return future.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new IllegalStateException(e);
            }
        });
        // Before done the timed get must time out, which shows the latch is still closed.
        assertThrows(TimeoutException.class, () -> future.get(50, TimeUnit.MILLISECONDS));
        future.done("value");
        assertEquals("value", waiter.get(5, TimeUnit.SECONDS));
        assertFalse(future.isCancelled());
    }

    @Test
    void cancelAfterDoneStillMarksCancelled() throws Exception {
        SimpleFuture<String> future = new SimpleFuture<>();
        // done(null) already counts the latch down, yet the first cancel still returns true, since
        // cancel checks only its own flag.
        future.done(null);
        assertTrue(future.cancel(true));
        assertTrue(future.isCancelled());
        // The flag is set now, so a second cancel returns false.
        assertFalse(future.cancel(true));
    }

    @Test
    void getReturnsAfterCancel() throws Exception {
        SimpleFuture<String> future = new SimpleFuture<>();
        assertTrue(future.cancel(true));
        // get returns at once with null, because cancel opens the latch without setting a value.
        assertNull(future.get());
        assertTrue(future.isCancelled());
        assertTrue(future.isDone());
    }
}
