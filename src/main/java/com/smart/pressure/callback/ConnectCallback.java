/*
 * Reports connection results for a BLE library device: connected, disconnected or failed, each
 * passing the device.
 */
package com.smart.pressure.callback;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

public interface ConnectCallback {

    void onConnected(BleDevice device);

    void onDisconnected(BleDevice device);

    void onFailed(BleDevice device);

}
