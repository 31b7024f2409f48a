/*
 * Reports upgrade progress as an int, plus success or an error string code.
 */
package com.smart.pressure.callback;

public interface UpgradeCallback {

    void onSucceed();

    void onError(String code);

    void onProgress(int progress);

}
