// Stand-in for the outside BLE library's log helper (cn.com.heaton.blelibrary), which no registry
// here serves: written from this SDK's calls alone.
package cn.com.heaton.blelibrary.ble;

import android.util.Log;

public class BleLog {

    static boolean isPrint = true;

    public static void d(String tag, String msg) {
        if (isPrint) Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (isPrint) Log.e(tag, msg);
    }
}
