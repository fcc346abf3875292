/*
 * Checks the next run time that TimeBasedSequence computes from a schedule string. Checks also
 * that MasterScheduler creates the task supplier class named by the schedule.supplier.clz system
 * property and calls it on a run.
 */
package com.cyderel.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

/**
 * TimeBasedSequence's next run and MasterScheduler's configured task supplier, without a server.
 */
class SchedulerTest {

    /**
     * Parses the reference as a LocalDateTime and asks a sequence built from the schedule string
     * for the next time after it.
     */
    private static LocalDateTime next(String frequency, String reference) {
        return new TimeBasedSequence(Schedule.of(frequency)).nextDateTime(LocalDateTime.parse(reference));
    }

    @Test
    void laterMatchingDayStartsAtItsEarliestTime() {
        // Saturday noon, weekdays only: Monday's first time
        assertEquals(LocalDateTime.parse("2026-12-21T09:00"), next("09:00,18:00 * * 1-5", "2026-12-19T12:00"));
    }

    @Test
    void monthIsCheckedTogetherWithTheDays() {
        // Mondays in June, from a Monday in January: June's first Monday
        assertEquals(LocalDateTime.parse("2026-06-01T09:00"), next("09:00 * 6 1", "2026-01-05T10:00"));
    }

    /**
     * February never has a 30th, so a search for a matching date could run forever; the preemptive
     * timeout turns such a loop into a failure after 10 seconds, and the schedule must instead be
     * rejected with IllegalArgumentException.
     */
    @Test
    void daysNoDateMeetsAreRejected() {
        assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> assertThrows(IllegalArgumentException.class, () -> next("09:00 30 2 *", "2026-01-01T10:00")));
    }

    /**
     * Public and static with an implicit no-argument constructor, because the scheduler builds its
     * own instance from the class name. CALLS is static so the test can read the count from
     * outside that instance.
     */
    public static class CountingSupplier implements Supplier<Collection<ScheduledTask>> {
        static final AtomicInteger CALLS = new AtomicInteger();

        @Override
        public Collection<ScheduledTask> get() {
            CALLS.incrementAndGet();
            return List.of();
        }
    }

    @Test
    void configuredSupplierIsLoaded() throws Exception {
        // The property is set before the scheduler is built and cleared in finally, so no other
        // test in the same JVM picks up this supplier.
        System.setProperty("schedule.supplier.clz", CountingSupplier.class.getName());
        try {
            MasterScheduler scheduler = new MasterScheduler();
            scheduler.afterPropertiesSet();
            scheduler.run();
            // One run gives exactly one call; CALLS is never reset, so any further use of the
            // class in this JVM would change the count.
            assertEquals(1, CountingSupplier.CALLS.get());
        } finally {
            System.clearProperty("schedule.supplier.clz");
        }
    }
}
