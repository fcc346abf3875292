/*
 * Checks that removeScheduled, given the Runnable that was passed to schedule, finds that task and
 * cancels the future schedule returned.
 */
package com.cyderel.common.lang;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyderel.common.config.Configuration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GlobalThreadpoolTest {

    @TempDir
    Path dir;

    @Test
    void removeScheduledCancelsTheScheduledRunnable() throws Exception {
        Configuration.loadConfigurations(Files.writeString(dir.resolve("cyderel.yaml"), "a: 1\n").toFile());
        Runnable task = () -> {};
        // A 60-second first delay keeps the task pending, so the cancel has something to stop.
        Future<?> future = GlobalThreadpool.instance().schedule(task, 60L, 60L, TimeUnit.SECONDS);
        // The lookup is by the Runnable itself, so the same lambda instance must be passed.
        assertTrue(GlobalThreadpool.instance().removeScheduled(task));
        assertTrue(future.isCancelled());
    }
}
