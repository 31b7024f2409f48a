/*
 * Signals that a scan has started or stopped, and passes each BleDevice it reports.
 */
package com.smart.pressure.callback;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

public interface ScanCallback {

    void onStart();

    void onStop();

    void onScan(BleDevice device);

}
