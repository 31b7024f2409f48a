// Stand-in for the outside BLE library's callbacks (cn.com.heaton.blelibrary), which no registry
// here serves: written from this SDK's calls alone.
package cn.com.heaton.blelibrary.ble.callback;

public abstract class BleMtuCallback<T> {

    public void onMtuChanged(T device, int mtu, int status) {
    }
}
