// Stand-in for the outside BLE library's callbacks (cn.com.heaton.blelibrary), which no registry
// here serves: written from this SDK's calls alone.
package cn.com.heaton.blelibrary.ble.callback;

public abstract class BleScanCallback<T> {

    public abstract void onLeScan(T device, int rssi, byte[] scanRecord);

    public void onStart() {
    }

    public void onStop() {
    }

    public void onScanFailed(int errorCode) {
    }
}
