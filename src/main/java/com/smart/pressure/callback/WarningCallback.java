/*
 * Passes an int warning code to a listener; ERROR_LEAK, equal to 0, is the one code declared here.
 */
package com.smart.pressure.callback;

public interface WarningCallback {

    int ERROR_LEAK = 0;

    void onWarning(int code);

}
