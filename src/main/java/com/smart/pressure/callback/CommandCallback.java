/*
 * Reports whether a command was sent, or failed with a string code.
 */
package com.smart.pressure.callback;

public interface CommandCallback {

    void onSendSucceed();

    void onSendFailed(String code);

}
