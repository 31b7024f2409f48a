/*
 * Hands one DeviceData value to a listener; it has no error method.
 */
package com.smart.pressure.callback;

import com.smart.pressure.model.DeviceData;

public interface DeviceCallback {

    void onData(DeviceData data);

}
