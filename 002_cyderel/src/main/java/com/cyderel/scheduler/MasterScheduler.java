/*
 * Runs as its own ScheduledTask on a scheduled thread pool. Each run asks a supplier for tasks,
 * computes each task's next UTC time with TimeBasedSequence, and gives the executor a one-shot
 * delayed run for any task due within RUN_FREQUENCY. Tasks due later are looked at again on a
 * later run. The no-argument path needs afterPropertiesSet, which builds the executor and supplier
 * and then starts the fixed-delay loop. The two-argument constructor takes both ready-made and
 * starts nothing. One executor runs both this loop and every task it schedules.
 */
package com.cyderel.scheduler;

import com.cyderel.common.util.CollectionUtil;
import com.cyderel.common.util.DateTimeUtil;
import com.cyderel.common.util.StringUtil;
import com.cyderel.common.util.SystemUtil;
import com.cyderel.common.util.UUIDGenerator;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MasterScheduler implements ScheduledTask {

	private static final long serialVersionUID = 9150584610883789934L;
	private static final Logger LOGGER = LoggerFactory.getLogger(MasterScheduler.class);

    /**
     * Names a supplier class to load; when the property is blank, TaskSupplier is used instead.
     */
    private static final String CF_SCHEDULE_SUPPLIER = "schedule.supplier.clz";
    /**
     * Pool size property; THREAD_POOL_SIZE is passed as its fallback value.
     */
    private static final String CF_THREAD_POOL_SIZE = "scheduled.threadpool.size";
    /**
     * Day fields that select every month day, month and week day.
     */
    private static final String DAY_CRON = "* * *";
    private static final int THREAD_POOL_SIZE = 3;
    /**
     * Serves as both the delay between runs and the look-ahead window: a run schedules a task only
     * if the task's next time is at most this far away.
     */
    private static final Duration RUN_FREQUENCY = Duration.ofMinutes(2);
    /**
     * Wait before the first run after afterPropertiesSet.
     */
    private static final Duration INITIAL_DELAY = Duration.ofMinutes(1);
    private static final String NAME = "master-scheduler";

    private String id;
    private Supplier<Collection<ScheduledTask>> taskSupplier;
    /**
     * Shared by the periodic run of this instance and by every task it schedules.
     */
    private ScheduledExecutorService executor;
    private ErrorHandler errorHandler;
    private Schedule schedule;

    /**
     * Leaves id, schedule and errorHandler null; afterPropertiesSet sets only the executor and the
     * supplier.
     */
    public MasterScheduler() {
    }

    /**
     * Uses the given supplier and executor as they are; nothing in this class schedules this
     * instance on this path.
     */
    public MasterScheduler(Supplier<Collection<ScheduledTask>> taskSupplier, ScheduledExecutorService executor) {
	this.taskSupplier = taskSupplier;
	this.executor = executor;
	this.errorHandler = new DefaultErrorHandler();
	// Describes the two-minute daily cycle for getSchedule only; run timing comes from
	// RUN_FREQUENCY, not from this object.
	this.schedule = new Schedule(RUN_FREQUENCY.toMinutes(), DAY_CRON, TimeZone.getDefault());
	this.id = UUIDGenerator.uuid();
    }

    @Override
    public void run() {
	LOGGER.trace("Running master scheduler");

	Collection<ScheduledTask> tasks = taskSupplier.get();

	LOGGER.debug("Found active scheduledTasks: {}", tasks);

	// A null or empty collection, which TaskSupplier returns when no signal is stored or the store
	// fails, is only logged.
	if (!CollectionUtil.isNullOrEmpty(tasks)) {
	    for (ScheduledTask task : tasks) {
		// A task whose schedule does not parse is skipped; an exception leaving run() would end
		// the periodic runs.
		try {
		    scheduleTask(task);
		} catch (RuntimeException e) {
		    LOGGER.error("Task {} not scheduled: {}", task.getId(), e.getMessage());
		}
	    }
	} else {
	    LOGGER.trace("No scheduled tasks found");
	}

    }

    /**
     * Call this once. The executor must exist before the last line schedules this instance, and a
     * supplier that fails to load throws before any run starts. A second call builds a new pool
     * and starts a second loop.
     */
    public void afterPropertiesSet() throws Exception {
	initializeExecutor();
	initializeScheduleSupplier();
	// The delay is fixed, so each run starts two minutes after the previous run finishes. The
	// first run starts one minute after this call.
	executor.scheduleWithFixedDelay(this, INITIAL_DELAY.toMillis(), RUN_FREQUENCY.toMillis(), TimeUnit.MILLISECONDS);
    }

    private void scheduleTask(ScheduledTask task) {
	LOGGER.debug("Scheduling task : {}", task.getId());

	// The reference time is in UTC. TimeBasedSequence reads only its clock fields, so 'at' times
	// act as UTC and the task's Schedule timezone is not applied.
	LocalDateTime now = DateTimeUtil.utcNow();
	// A fresh sequence on each call parses the schedule again; a bad schedule throws
	// IllegalArgumentException, which run catches.
	LocalDateTime nextTime = (new TimeBasedSequence(task.getSchedule())).nextDateTime(now);

	Duration nextExecutionDuration = DateTimeUtil.timeDiff(nextTime, now);

	// Only the sign matters: a result below 1 means the gap is not longer than RUN_FREQUENCY. A
	// gap of 90 seconds is scheduled with a 90000 ms delay; a gap of 150 seconds is skipped and
	// checked again on the next run.
	int timeDiff = nextExecutionDuration.compareTo(RUN_FREQUENCY);

	if (timeDiff < 1) {
	    LOGGER.debug("Task {} scheduled for next time {}", task.getId(), nextTime);
	    // The task runs once; the executor does not repeat it, and only a later run submits it
	    // again when it is due.
	    executor.schedule(task, nextExecutionDuration.toMillis(), TimeUnit.MILLISECONDS);
	} else {
	    LOGGER.trace("Schedule task {} not executablein current cycle", task.getId());
	}
    }

    /**
     * Initializes scheduled task supplier
     */
    @SuppressWarnings("unchecked")
    private void initializeScheduleSupplier() throws Exception {
	LOGGER.debug("Initializing SchedueleSupplier");
	String supplierClassName = SystemUtil.getProperty(CF_SCHEDULE_SUPPLIER);

	if (StringUtil.isBlank(supplierClassName)) {
	    LOGGER.info("Schedule supplier is not configured; Defaulting to MongoSupplier");
	    taskSupplier = new TaskSupplier();
	} else {
	    // The configured class is created through its no-argument constructor.
	    LOGGER.trace("Loading Schedule supplier: {}", supplierClassName);
	    // A class that is not a Supplier fails here with ClassCastException. Because the cast is
	    // unchecked, elements that are not ScheduledTask fail only when run iterates over them.
	    taskSupplier = (Supplier<Collection<ScheduledTask>>) Class.forName(supplierClassName).getDeclaredConstructor().newInstance();
	}
    }

    /**
     * Initializes the executor service
     */
    private void initializeExecutor() {
	LOGGER.debug("Initializing Executor");
	int poolSize = SystemUtil.getIntegerProperty(CF_THREAD_POOL_SIZE, THREAD_POOL_SIZE);

	LOGGER.info("scheduled.threadpool.size:"+poolSize);
	// A long task holds a pool thread, so once all threads are busy it can delay this loop's next
	// run and other tasks.
	executor = Executors.newScheduledThreadPool(poolSize);
    }

    @Override
    public String getId() {
	return id;
    }

    @Override
    public String name() {
	return NAME;
    }

    @Override
    public ErrorHandler getErrorHandler() {
	return errorHandler;
    }

    @Override
    public Schedule getSchedule() {
	return schedule;
    }

}
