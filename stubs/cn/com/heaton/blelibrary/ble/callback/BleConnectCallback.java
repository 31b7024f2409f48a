// Stand-in for the outside BLE library's callbacks (cn.com.heaton.blelibrary), which no registry
// here serves: written from this SDK's calls alone.
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGatt;

public abstract class BleConnectCallback<T> {

    /**
     * The device's state changed to connecting, connected or disconnected.
     */
    public abstract void onConnectionChanged(T device);

    public void onConnectTimeOut(T device) {
    }

    public void onConnectCancel(T device) {
    }

    public void onServicesDiscovered(T device, BluetoothGatt gatt) {
    }

    /**
     * Services are discovered and the device is ready for MTU, notify and write requests.
     */
    public void onReady(T device) {
    }

    public void onConnectException(T device, int errorCode) {
    }
}
