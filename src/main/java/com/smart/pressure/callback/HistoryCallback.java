/*
 * Adds a list of HistoryData records to the inherited send success and failure reports.
 */
package com.smart.pressure.callback;

import com.smart.pressure.model.HistoryData;

import java.util.List;

public interface HistoryCallback extends CommandCallback {

    void onHistory(List<HistoryData> list);

}
