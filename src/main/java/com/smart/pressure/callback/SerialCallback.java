/*
 * Passes a device id as a string, or an error as a string code.
 */
package com.smart.pressure.callback;

public interface SerialCallback {

    void onDeviceId(String str);

    void onError(String code);

}
