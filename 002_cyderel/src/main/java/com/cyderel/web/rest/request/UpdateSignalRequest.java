package com.cyderel.web.rest.request;

import com.cyderel.signal.EmailAction;
import com.cyderel.signal.FetchCommand;
import com.cyderel.signal.Stopcock;
import com.cyderel.signal.Transformation;
import com.cyderel.web.RequiredNotNull;
import lombok.Data;

/**
 * Datasource and credential are not part of an update.
 */
@Data
public class UpdateSignalRequest {

	@RequiredNotNull
	private String signalId;

	@RequiredNotNull
	private String name;

	private String description;

	@RequiredNotNull
	private String dispatchFrequency;

	@RequiredNotNull
	private FetchCommand fetch;

	private Stopcock stopCock;

	private Transformation transformation;

	/**
	 * Unmarked: null keeps the stored actions.
	 */
	private EmailAction[] emailActions;
}
