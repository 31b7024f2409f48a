// Stand-in for the outside BLE library's callbacks (cn.com.heaton.blelibrary), which no registry
// here serves: written from this SDK's calls alone.
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGattCharacteristic;

public abstract class BleNotifyCallback<T> {

    public abstract void onChanged(T device, BluetoothGattCharacteristic characteristic);

    public void onNotifySuccess(T device) {
    }
}
