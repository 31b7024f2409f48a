// Stand-in for the outside BLE library's device model (cn.com.heaton.blelibrary), which no
// registry here serves: written from this SDK's calls alone.
package cn.com.heaton.blelibrary.ble.model;

import android.bluetooth.BluetoothDevice;

/**
 * A remote device found by a scan, with the state of its connection.
 */
public class BleDevice {

    public static final int DISCONNECTED = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;

    private final BluetoothDevice device;
    private final String name;
    private int connectionState = DISCONNECTED;

    public BleDevice(BluetoothDevice device, String name) {
        this.device = device;
        this.name = name;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getBleAddress() {
        return device.getAddress();
    }

    public String getBleName() {
        return name;
    }

    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    public boolean isConnected() {
        return connectionState == CONNECTED;
    }

    public boolean isConnecting() {
        return connectionState == CONNECTING;
    }

    public boolean isDisconnected() {
        return connectionState == DISCONNECTED;
    }
}
