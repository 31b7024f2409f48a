/*
 * Delivers a RealData reading to a listener, or an error as a string code.
 */
package com.smart.pressure.callback;

import com.smart.pressure.model.RealData;

public interface DataCallback {

    void onData(RealData data);

    void onError(String code);

}
