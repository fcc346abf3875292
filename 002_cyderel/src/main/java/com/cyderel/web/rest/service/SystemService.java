/*
 * Reads the application settings and updates them from a request, where the admin list is the only
 * field the request can change. An update first loads the current settings, swaps in the new
 * admins when some are given, and writes the whole object back wrapped in Settings. Failures in
 * either step surface as DefaultApiException with OPERATION_FAILED.
 */
package com.cyderel.web.rest.service;

import com.cyderel.common.util.CollectionUtil;
import com.cyderel.entity.AppSettings;
import com.cyderel.entity.Settings;
import com.cyderel.persistence.ops.PersistenceException;
import com.cyderel.web.ResponseCode;
import com.cyderel.web.rest.DefaultApiException;
import com.cyderel.web.rest.request.UpdateSettingsRequest;
import com.cyderel.web.rest.response.DefaultPayload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemService extends AbstractService {
	private static final Logger LOGGER = LoggerFactory.getLogger(SystemService.class);
	
	public AppSettings getSettings () throws DefaultApiException {
		try {
			return persistenceService.settingsOps().getAppSettings();
		} catch (PersistenceException e) {
			LOGGER.error("Exception caught while fetching op settings:{}", e.getMessage());
			throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
		}
	}
	
	public boolean updateSettings(UpdateSettingsRequest request) throws DefaultApiException {
		LOGGER.info("Updating settings: {}",request);
		// This starts from the stored settings so every field the request does not carry is
		// written back unchanged; a fetch failure already leaves as DefaultApiException.
		AppSettings settings = getSettings();
		// A null or empty admin list keeps the current admins, so such a request rewrites the
		// settings as they were.
		if(!CollectionUtil.isNullOrEmpty(request.getAdmins())) {
			settings.setAdmins(request.getAdmins());
		} try {
			// Any exception from the write, not only PersistenceException, becomes
			// OPERATION_FAILED.
			return persistenceService.settingsOps().update(new Settings(settings));
		} catch (Exception e) {
			LOGGER.error("Exception caught while updating settings");
			throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
		}
	}
}
