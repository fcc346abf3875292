/*
 * The default supplier MasterScheduler uses when no supplier class is configured. Each get reads
 * all signals from the persistence service, keeps the active ones and wraps each in
 * com.cyderel.signal.SignalGenerator as a ScheduledTask. It returns null when no signal is stored
 * and an empty list on PersistenceException. Otherwise it returns a list, which is empty if no
 * signal is active.
 */
package com.cyderel.scheduler;

import com.cyderel.common.util.CollectionUtil;
import com.cyderel.persistence.PersistenceServiceFactory;
import com.cyderel.persistence.ops.PersistenceException;
import com.cyderel.signal.Signal;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TaskSupplier fetches active tasks from the persistence service.
 */
public class TaskSupplier implements Supplier<Collection<ScheduledTask>> {

	private static final Logger LOGGER = LoggerFactory.getLogger(TaskSupplier.class);

	@Override
	public Collection<ScheduledTask> get() {
		return getSignalTasks();
	}

	private Collection<ScheduledTask> getSignalTasks() {
		try {
			LOGGER.debug("Fetching all active signals");

			// Queried on every get call, so each MasterScheduler run sees the current signals.
			List<Signal> signals = PersistenceServiceFactory.getPersistenceService().signalOps().fetchAllSignals();

			if (CollectionUtil.isNullOrEmpty(signals)) {
				LOGGER.info("No active signal exists");
				// Null here rather than an empty list; MasterScheduler treats both as having no
				// tasks.
				return null;
			}

			// Each active signal is wrapped in com.cyderel.signal.SignalGenerator, not the same-named
			// class in this package.
			return signals.stream().filter(Signal::isActive).map(s -> new com.cyderel.signal.SignalGenerator(s)).collect(Collectors.toList());

		} catch (PersistenceException e) {
			// The exception is dropped without logging, so the caller sees the same result as when
			// no signal is active.
			return Collections.emptyList();
		}
	}
}
