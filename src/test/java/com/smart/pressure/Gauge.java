/*
 * Lets tests act as both host and gauge through Robolectric's Bluetooth and media shadows. The
 * constructor registers ContextProvider, turns Bluetooth on, advertises one device and hooks its
 * GATT connection. It also maps each mp3 asset's file offset to its name, so every clip
 * MediaPlayer opens is recorded in clips. Tests push frames with send or notify, read the SDK's
 * writes with written, and step the main looper with idle; release resets the singletons.
 */
package com.smart.pressure;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

import com.smart.pressure.callback.ConnectCallback;
import com.smart.pressure.callback.DataCallback;
import com.smart.pressure.callback.DeviceCallback;
import com.smart.pressure.callback.HistoryCallback;
import com.smart.pressure.callback.ScanCallback;
import com.smart.pressure.callback.SerialCallback;
import com.smart.pressure.callback.UpgradeCallback;
import com.smart.pressure.callback.WarningCallback;
import com.smart.pressure.model.DeviceData;
import com.smart.pressure.model.HistoryData;
import com.smart.pressure.model.RealData;
import com.smart.pressure.util.VoiceUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Plays the host and the gauge for the tests: Android creates the provider, the gauge advertises
 * and answers through Robolectric's Bluetooth shadows, and each clip the SDK plays is recorded by
 * its asset name.
 */
class Gauge {

    static final String ADDRESS = "00:11:22:33:44:55";

    final BluetoothDevice device;
    /**
     * Notify characteristic fff3, through which every gauge frame reaches the SDK.
     */
    final BluetoothGattCharacteristic notifyCha = new BluetoothGattCharacteristic(uuid("fff3"),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    /**
     * Write characteristic fff1, where the SDK's commands land.
     */
    final BluetoothGattCharacteristic writeCha = new BluetoothGattCharacteristic(uuid("fff1"),
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    final List<String> clips = new ArrayList<>();
    BluetoothGatt gatt;
    BleDevice found;
    /**
     * When false, connections go unanswered, so the SDK's connect timeout runs.
     */
    boolean answers = true;

    Gauge() throws IOException {
        // Runs the provider's onCreate so ContextProvider.get has an instance.
        Robolectric.setupContentProvider(ContextProvider.class);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        shadowOf(device).setGattConnectionInterceptor(this::answer);
        // The 2902 client configuration descriptor lets the SDK enable notifications on fff3.
        notifyCha.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));

        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        Map<Long, String> names = new HashMap<>();
        for (String name : assets.list("")) {
            if (name.endsWith(".mp3")) {
                try (AssetFileDescriptor fd = assets.openFd(name)) {
                    // The start offset is what the data-source transform later receives for that
                    // asset.
                    names.put(fd.getStartOffset(), name);
                }
            }
        }
        // Runs when MediaPlayer is given a descriptor and offset, so the offset names the clip; an
        // offset no mp3 asset has records null.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            clips.add(names.get(offset));
            return "clip@" + offset;
        });
        // Each clip lasts 100 ms and prepares with no delay, so a second of looper time plays
        // several clips in a row.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    private static UUID uuid(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    static void idle(long millis) {
        // Moves the main looper clock forward and runs every task due within that time; idle(0)
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Scans until the gauge is found, then connects; the gauge answers with its type 2 frame.
     */
    void connect(PressureSDK sdk) {
        Events events = new Events();
        sdk.startScan(events);
        // Delivers the scan result, which sets events.device.
        idle(0);
        sdk.stopScan();
        found = events.device;
        sdk.connectDevice(found);
        // Runs the posted connection report and type 2 frame, so the SDK is connected when this
        // returns.
        idle(0);
    }

    /**
     * Answers each connection with the link, its service and the type 2 frame, as the gauge does.
     */
    private void answer(BluetoothGatt gatt) {
        // Kept so that notify and written use the link the SDK opened.
        this.gatt = gatt;
        BluetoothGattService service = new BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(writeCha);
        service.addCharacteristic(notifyCha);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notifyCha);
        if (answers) {
            // Posted rather than run here, so connectGatt returns before the connection is
            // reported.
            new Handler(Looper.getMainLooper()).post(() -> {
                shadowGatt.notifyConnection(ADDRESS);
                send(2);
            });
        }
    }

    /**
     * The gauge notifies one frame: "WPG", its type, the payload length and the payload.
     */
    void send(int type, int... payload) {
        // send(11, 1) gives 'W', 'P', 'G', 11, 1, 1. Values above 127, such as 0xF4, are cut to
        // their low byte.
        byte[] frame = new byte[5 + payload.length];
        frame[0] = 'W';
        frame[1] = 'P';
        frame[2] = 'G';
        frame[3] = (byte) type;
        frame[4] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[5 + i] = (byte) payload[i];
        }
        notify(frame);
    }

    void notify(byte[] value) {
        notifyCha.setValue(value);
        // Calls the SDK's GATT callback directly, then idles so any work the SDK posted runs
        // before the test checks.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyCha);
        idle(0);
    }

    byte[] written() {
        // Returns only the most recent write, so tests check it right after the call that causes
        // it.
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    static void release() {
        PressureSDK.getInstance().release();
        // Also clears the voice singleton, so the next test creates its own.
        VoiceUtils.sVoiceUtils = null;
    }

    /**
     * Records what each listener hears, one line an event, with the last values handed over.
     */
    static class Events extends ArrayList<String> implements ScanCallback, ConnectCallback, DataCallback,
            DeviceCallback, HistoryCallback, SerialCallback, UpgradeCallback, WarningCallback {
        /**
         * The last device, reading, device data and history handed over; the list itself holds one
         * string per event, which tests compare with Arrays.asList.
         */
        BleDevice device;
        RealData data;
        DeviceData deviceData;
        List<HistoryData> history;

        public void onStart() {
            add("onStart");
        }

        public void onStop() {
            add("onStop");
        }

        public void onScan(BleDevice device) {
            this.device = device;
            add("onScan:" + device.getBleAddress());
        }

        public void onConnected(BleDevice device) {
            add("onConnected:" + device.getBleAddress());
        }

        public void onDisconnected(BleDevice device) {
            add("onDisconnected:" + device.getBleAddress());
        }

        public void onFailed(BleDevice device) {
            add("onFailed:" + (device == null ? null : device.getBleAddress()));
        }

        public void onData(RealData data) {
            this.data = data;
            add("onData");
        }

        public void onData(DeviceData data) {
            deviceData = data;
            add("onDeviceData");
        }

        public void onError(String code) {
            add("onError:" + code);
        }

        public void onHistory(List<HistoryData> list) {
            // Keeps its own copy, so the test reads the list exactly as it was delivered.
            history = new ArrayList<>(list);
            add("onHistory:" + list.size());
        }

        public void onSendSucceed() {
            add("onSendSucceed");
        }

        public void onSendFailed(String code) {
            add("onSendFailed:" + code);
        }

        public void onDeviceId(String str) {
            add("onDeviceId:" + str);
        }

        public void onSucceed() {
            add("onSucceed");
        }

        public void onProgress(int progress) {
            add("onProgress:" + progress);
        }

        public void onWarning(int code) {
            add("onWarning:" + code);
        }
    }
}
