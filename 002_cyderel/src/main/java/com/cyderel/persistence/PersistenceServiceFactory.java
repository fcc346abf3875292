/*
 * Holds the process-wide PersistenceService, built by H2PersistenceService. Both load methods
 * return the stored instance while it is initialized and not disposed. Otherwise they create one,
 * run init, and store it only after init succeeds, so a failed init leaves the previous value in
 * place. getPersistenceService hands out whatever was stored last without checking its state.
 */
package com.cyderel.persistence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Single stop Factory to Get Service for Persistence Store
 * 
 */
public final class PersistenceServiceFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(PersistenceServiceFactory.class);

	/**
	 * One shared instance. The load methods replace it under the class lock once it is initialized,
	 * while getPersistenceService reads it without the lock.
	 */
	private static volatile PersistenceService<?> persistenceService;

	public static synchronized final PersistenceService<?> loadPersistenceService(boolean clustered) throws PersistenceServiceException {
		LOGGER.info("Initiating persistence service loading");
		if (persistenceService != null && persistenceService.isInitialized() && !persistenceService.isDisposed()) {
			LOGGER.trace("Returning cached instance of persistence service");
			return persistenceService;
		}
		PersistenceService<?> service = H2PersistenceService.instance(clustered);
		service.init();
		persistenceService = service;
		return service;
	}

	/**
	 * When a live instance already exists it is returned whatever url is passed.
	 */
	public static synchronized final PersistenceService<?> loadPersistenceService(String url, boolean clustered) throws PersistenceServiceException {
		LOGGER.info("Loading persistence service with url:{}", url);
		if (persistenceService != null && persistenceService.isInitialized() && !persistenceService.isDisposed()) {
			LOGGER.warn("Returning cached instance of persistence service");
			return persistenceService;
		}
		PersistenceService<?> service = H2PersistenceService.instance(url, clustered);
		service.init();
		persistenceService = service;
		return service;
	}

	public static final PersistenceService<?> getPersistenceService() {
		// Fails with an unchecked exception until a load method has stored an instance.
		if (persistenceService == null) {
			LOGGER.error("Persistence service instance is null");
			throw new RuntimeException("Persistence service instance is null");
		}
		return persistenceService;
	}
}
