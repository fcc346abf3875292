/*
 * Wraps one Signal and exposes pipeline steps as inner classes whose types chain: Validate
 * supplies a Boolean, Fetch maps it to a DataGrid, EvalStopcock maps a grid to a Boolean, and
 * Transform maps a grid to a grid. The inner classes are non-static, so each instance comes from
 * an outer object and reads its signal. Validate applies the same checks as
 * SignalGenerator.validate; the other steps return null.
 */
package com.cyderel.scheduler;

import com.cyderel.common.lang.DataGrid;
import com.cyderel.common.util.StringUtil;
import com.cyderel.signal.FetchCommand;
import com.cyderel.signal.Signal;

import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignalGenerationSteps {

    private static final Logger LOGGER = LoggerFactory.getLogger(SignalGenerationSteps.class);

    private Signal signal;

    public SignalGenerationSteps(Signal signal) {
	this.signal = signal;
    }

    public class Validate implements Supplier<Boolean> {

	@Override
	public Boolean get() {
	    FetchCommand expression = signal.getFetch();

	    // A null fetch or a blank command fails before the actions are checked, so only the first
	    // problem is logged.
	    if (expression == null || StringUtil.isBlank(expression.getCommand())) {
		LOGGER.error("FetchCommand is missing in Signal: {}", signal);
		return false;
	    }

	    // A null actions array and a zero-length one both fail validation.
	    if (signal.getActions() == null || signal.getActions().length == 0) {
		LOGGER.error("There are no actions configured for Signal: {}", signal);
		return false;
	    }

	    return true;
	}
    }

    public class Fetch implements Function<Boolean, DataGrid> {

	@Override
	public DataGrid apply(Boolean valid) {

	    LOGGER.debug("Executing Fetch");

	    return null;
	}

    }

    public class EvalStopcock implements Function<DataGrid, Boolean> {

	@Override
	public Boolean apply(DataGrid t) {
	    LOGGER.debug("Executing EvalStopcock");
	    return null;
	}

    }

    public class Transform implements Function<DataGrid, DataGrid> {

	@Override
	public DataGrid apply(DataGrid t) {
	    return null;
	}

    }

}
