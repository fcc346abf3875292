/*
 * Process-wide executor facade, built once when the class loads. It reads pool sizes from
 * Configuration, owns a bounded pool for one-shot work and a scheduled pool for delayed and
 * repeating work, and registers itself with the shutdown hook; stop() shuts both pools down. The
 * plain submit methods go to the bounded pool, while delayed submit, schedule and removeScheduled
 * go to the scheduled pool, so a scheduled task can later be cancelled by passing the same
 * runnable.
 */
package com.cyderel.common.lang;

import com.cyderel.common.CyderelShutdownHook;
import com.cyderel.common.Stoppable;
import com.cyderel.common.config.ConfigKeys;
import com.cyderel.common.config.Configuration;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GlobalThreadpool implements Stoppable {

	private static final Logger LOGGER = LoggerFactory.getLogger(GlobalThreadpool.class);

	/**
	 * Defaults used when Configuration has no value; the keep-alive default works out to 600000
	 * ms.
	 */
	private static final int CORE_POOL_SIZE = 5;
	private static final int MAX_POOL_SIZE = 10;
	private static final long THREAD_KEEP_ALIVE_MILLIS = Duration.ofMinutes(10L).toMillis();
	private static final int SCHEDULED_POOL_CORE_SIZE = 3;
	
	
	
	
	/**
	 * Built during class initialisation, so a runtime exception from configuration or hook
	 * registration surfaces as ExceptionInInitializerError on first use of the class.
	 */
	private static GlobalThreadpool instance = new GlobalThreadpool();
	
	public static GlobalThreadpool instance() {
		return instance;
	}
	
	
	private TaskRunner taskRunner;
	private ScheduledTaskRunner scheduledTaskRunner;
	
	
	
	
	private GlobalThreadpool() {
		LOGGER.info("Initializing global threadpool");
		
		int core = Configuration.instance().getInt(ConfigKeys.GLOBAL_THREAD_POOL_CORE_POOL_SIZE, CORE_POOL_SIZE);
		int max = Configuration.instance().getInt(ConfigKeys.GLOBAL_THREAD_POOL_MAX_POOL_SIZE, MAX_POOL_SIZE);
		long keepAlive = Configuration.instance().getLong(ConfigKeys.GLOBAL_THREAD_POOL_KEEP_ALIVE_MILLIS, THREAD_KEEP_ALIVE_MILLIS);
		
		taskRunner = new TaskRunner(core, max, keepAlive, TimeUnit.MILLISECONDS);
		
		LOGGER.info("TaskRunner: core={}, max={}, KeepAlive={}", core, max, keepAlive);
		
		int scheduledCore = Configuration.instance().getInt(ConfigKeys.GLOBAL_SCHEDULED_THREAD_POOL_CORE, SCHEDULED_POOL_CORE_SIZE);
		scheduledTaskRunner = new ScheduledTaskRunner(scheduledCore);
		
		LOGGER.info("ScheduledTaskRunner: core={}", scheduledCore);
		
		
		LOGGER.info("Registering GlobalthreadPool to ShutDownHook");
		CyderelShutdownHook.getInstance().register(this);
	}
	
	
	
	
	
	public <V> Future<V> submit(Callable<V> task) {
		return taskRunner.submit(task);
	}
	
	public Future<?> submit(Runnable task) { 
		return taskRunner.submit(task);
	}
	
	/**
	 * A null delay or unit throws NullPointerException, either from unboxing or from unit.name()
	 * in the log call.
	 */
	public Future<?> submit(Runnable task, Long delay, TimeUnit unit) {
		LOGGER.debug("Submitting timer task {} to run after {} {}", task, delay, unit.name());
		return scheduledTaskRunner.submit(task, delay, unit);
	}
	
	
	/**
	 * Runs at a fixed rate from time zero: value 30 with SECONDS runs at 0 s, 30 s and 60 s. A run
	 * that overruns delays the next one instead of overlapping it.
	 */
	public Future<?> schedule(Runnable task, Long value, TimeUnit unit) {
		LOGGER.debug("Scheduling {} with value {} {}", task, value, unit.name());
		return scheduledTaskRunner.schedule(task, value, unit);
	}
	
	/**
	 * Same as above, but the first run comes after delay: delay 5 and value 30 with SECONDS runs
	 * at 5 s, 35 s and 65 s.
	 */
	public Future<?> schedule(Runnable task, Long delay, Long value, TimeUnit unit) {
		LOGGER.debug("Scheduling {} with value {} delay {} {}", task, value, delay, unit.name());
		return scheduledTaskRunner.schedule(task, delay, value, unit);
	}
	
	
	/**
	 * Returns true only if a future is kept for this exact runnable and cancelling it succeeds; a
	 * run already in progress is left to finish.
	 */
	public boolean removeScheduled(Runnable task) {
		LOGGER.debug("Removing scheduled task:{}", task);
		return scheduledTaskRunner.remove(task);
	}
	
	
	
	@Override
	public String getName() {
		return this.getClass().getName();
	}
	
	/**
	 * Neither call waits for termination. Under the scheduled executor's default policies, pending
	 * delayed one-shot tasks still run, while periodic tasks stop repeating.
	 */
	@Override
	public void stop() {
		LOGGER.info("Shutting down Global ThreadPool");
		
		taskRunner.shutdown();
		scheduledTaskRunner.shutdown();
		
	}
	
	
	
	
	
	
	
	class TaskRunner {
		
		protected ThreadPoolExecutor service;
		
		/**
		 * Extra threads start only once the 1000-slot queue is full. With core 5 and max 10, tasks
		 * 1-5 start threads, tasks 6-1005 queue, and tasks 1006-1010 add threads. Any further task
		 * while all are busy gets RejectedExecutionException from the default policy.
		 */
		TaskRunner(int core, int max, long keepAlive, TimeUnit unit) {
			this(new ThreadPoolExecutor(core, max, keepAlive, unit, new ArrayBlockingQueue<>(1000)));
		}
		
		TaskRunner(ThreadPoolExecutor executor) {
			this.service = executor;
		}
		
		int waitingTaskCount() {
			return service.getQueue().size();
		}
		
		
		Future<?> submit(Runnable task) {
			return service.submit(task);
		}
		
		<V> Future<V> submit(Callable<V> task) {
			return service.submit(task);
		}
		
		
		boolean remove(Runnable task) {
			return service.remove(task);
		}
		
		//called by ShutdownHook
		void shutdown() {
			service.shutdown();
		}
		
		void shutdownNow() {
			service.shutdownNow();
		}
		
		boolean isShutdown() {
			return service.isShutdown();
		}
		
		
		boolean isTerminated() {
			return service.isTerminated();
		}
	}
	
	
	
	
	
	
	
	
	class ScheduledTaskRunner extends TaskRunner {
		
		/**
		 * The executor queues its own futures, not the runnables, so each runnable's future is kept
		 * here for remove.
		 */
		private final Map<Runnable, Future<?>> futures = new ConcurrentHashMap<>();
		
		ScheduledTaskRunner(int core) {
			// Rejections, which this executor produces once shut down, are only logged, so the
			// caller still gets a future that never runs.
			super(new ScheduledThreadPoolExecutor(core, new RejectedExecutionHandler() {
				
				@Override
				public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
					LOGGER.error("Execution of Task {} has been rejected", r);
				}
			}));
			
			((ScheduledThreadPoolExecutor)service).setRemoveOnCancelPolicy(true);
		}
		
		
		Future<?> schedule(Runnable task, Long value, TimeUnit unit) {
			return keep(task, ((ScheduledThreadPoolExecutor)service).scheduleAtFixedRate(task, 0, value, unit));
		}
		
		Future<?> schedule(Runnable task, Long delay, Long value, TimeUnit unit) {
			return keep(task, ((ScheduledThreadPoolExecutor)service).scheduleAtFixedRate(task, delay, value, unit));
		}
		
		Future<?> submit(Runnable task, Long delay, TimeUnit unit) {
			return keep(task, ((ScheduledThreadPoolExecutor)service).schedule(task, delay, unit));
		}
		
		/**
		 * Dropping done futures first keeps the map limited to live tasks. Scheduling the same
		 * runnable again replaces its earlier future, which remove can then no longer reach.
		 */
		private Future<?> keep(Runnable task, Future<?> future) {
			futures.values().removeIf(Future::isDone);
			futures.put(task, future);
			return future;
		}
		
		/**
		 * Cancelling takes the task out of the queue (remove-on-cancel) and stops its repeats.
		 */
		@Override
		boolean remove(Runnable task) {
			Future<?> future = futures.remove(task);
			return future != null && future.cancel(false);
		}
	}
}
