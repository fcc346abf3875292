/*
 * Acts on one signal action given the fetched grid, and is usable as a Consumer.
 */
package com.cyderel.signal;

import com.cyderel.common.lang.DataGrid;

import java.util.function.Consumer;

public interface SignalActionHandler extends Consumer<DataGrid> {

    void handleAction(DataGrid dataGrid);
}
