// Stand-in for the outside BLE library (cn.com.heaton.blelibrary), which no registry here serves:
// written from this SDK's calls alone, doing the work over android.bluetooth.
package cn.com.heaton.blelibrary.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleMtuCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Scans for, connects to and talks with BLE devices. Callbacks run on the thread that delivers the
 * Bluetooth event.
 */
public class Ble<T extends BleDevice> {

    public static final int BLUETOOTH_NOT_SUPPORTED = 2001;
    public static final int BLUETOOTH_NOT_ENABLED = 2002;
    public static final int MAX_CONNECT_NUM_REACHED = 2003;
    public static final int WRITE_FAILED = 2004;

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Options<T> options;
    private final Context context;
    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new HashMap<>();
    private final Set<String> scannedAddresses = new HashSet<>();
    private BleScanCallback<T> scanCallback;
    private boolean scanning;

    private final Runnable scanPeriodEnd = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private final ScanCallback leScanCallback = new ScanCallback() {
        @Override
        @SuppressWarnings("unchecked")
        public void onScanResult(int callbackType, ScanResult result) {
            String address = result.getDevice().getAddress();
            if (!scannedAddresses.add(address) && options.ignoreRepeat) {
                return;
            }
            String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
            byte[] scanRecord = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
            scanCallback.onLeScan((T) new BleDevice(result.getDevice(), name), result.getRssi(), scanRecord);
        }

        @Override
        public void onScanFailed(int errorCode) {
            scanning = false;
            handler.removeCallbacks(scanPeriodEnd);
            scanCallback.onScanFailed(errorCode);
        }
    };

    private Ble(Options<T> options, Context context) {
        this.options = options;
        this.context = context;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = manager == null ? null : manager.getAdapter();
        BleLog.isPrint = options.logBleEnable;
    }

    public static <T extends BleDevice> Options<T> options() {
        return new Options<>();
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Scans for the scan period. A device already seen in this scan is reported again only when
     * repeats are not ignored.
     */
    public void startScan(BleScanCallback<T> callback) {
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            callback.onScanFailed(adapter == null ? BLUETOOTH_NOT_SUPPORTED : BLUETOOTH_NOT_ENABLED);
            return;
        }
        scanCallback = callback;
        scanning = true;
        scannedAddresses.clear();
        callback.onStart();
        handler.postDelayed(scanPeriodEnd, options.scanPeriod);
        scanner.startScan(leScanCallback);
    }

    public void stopScan() {
        if (!scanning) {
            return;
        }
        scanning = false;
        handler.removeCallbacks(scanPeriodEnd);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(leScanCallback);
        }
        scanCallback.onStop();
    }

    /**
     * Connects GATT. The callback hears connecting, then connected and ready once services are
     * discovered; no answer within the connect timeout gives onConnectTimeOut.
     */
    public void connect(T device, BleConnectCallback<T> callback) {
        if (connections.size() >= options.maxConnectNum) {
            callback.onConnectException(device, MAX_CONNECT_NUM_REACHED);
            return;
        }
        Connection connection = new Connection(device, callback);
        connections.put(device.getBleAddress(), connection);
        device.setConnectionState(BleDevice.CONNECTING);
        callback.onConnectionChanged(device);
        handler.postDelayed(connection.timeout, options.connectTimeout);
        connection.gatt = device.getDevice().connectGatt(context, options.autoConnect, connection);
    }

    /**
     * Drops the link at once; the callback hears no change for a disconnect asked for here.
     */
    public void disconnect(T device) {
        Connection connection = connections.get(device.getBleAddress());
        if (connection != null) {
            connection.close();
        }
    }

    public void cancelConnecting(T device) {
        Connection connection = connections.get(device.getBleAddress());
        if (connection != null && device.isConnecting()) {
            connection.close();
            if (connection.callback != null) {
                connection.callback.onConnectCancel(device);
            }
        }
    }

    public void disconnectAll() {
        for (Connection connection : new ArrayList<>(connections.values())) {
            connection.close();
        }
    }

    /**
     * The callback hears nothing more from the connections it was given to.
     */
    public void cancelCallback(BleConnectCallback<T> callback) {
        for (Connection connection : connections.values()) {
            if (connection.callback == callback) {
                connection.callback = null;
            }
        }
    }

    public void released() {
        stopScan();
        disconnectAll();
        handler.removeCallbacksAndMessages(null);
    }

    public boolean setMTU(String address, int mtu, BleMtuCallback<T> callback) {
        Connection connection = connections.get(address);
        if (connection == null || !connection.device.isConnected()) {
            return bleException("setMTU: not connected to " + address);
        }
        connection.mtuCallback = callback;
        return connection.gatt.requestMtu(mtu);
    }

    /**
     * Turns notifications of the notify characteristic on or off, writing its client
     * configuration descriptor; that write's success gives onNotifySuccess.
     */
    public boolean enableNotify(T device, boolean enable, BleNotifyCallback<T> callback) {
        Connection connection = connections.get(device.getBleAddress());
        BluetoothGattCharacteristic characteristic = connection == null ? null : connection.characteristic(options.uuidNotifyCha);
        if (characteristic == null || !connection.gatt.setCharacteristicNotification(characteristic, enable)) {
            return bleException("enableNotify: no notify characteristic on " + device.getBleAddress());
        }
        connection.notifyCallback = callback;
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            connection.gatt.writeDescriptor(descriptor);
        }
        return true;
    }

    public boolean write(T device, byte[] data, BleWriteCallback<T> callback) {
        Connection connection = connections.get(device.getBleAddress());
        BluetoothGattCharacteristic characteristic = connection == null ? null : connection.characteristic(options.uuidWriteCha);
        if (characteristic == null) {
            bleException("write: no write characteristic on " + device.getBleAddress());
            callback.onWriteFailed(device, WRITE_FAILED);
            return false;
        }
        connection.writeCallback = callback;
        characteristic.setValue(data);
        if (!connection.gatt.writeCharacteristic(characteristic)) {
            connection.writeCallback = null;
            callback.onWriteFailed(device, WRITE_FAILED);
            return false;
        }
        return true;
    }

    /**
     * Throws when the options ask for Bluetooth exceptions, else logs; always gives false.
     */
    private boolean bleException(String message) {
        if (options.throwBleException) {
            throw new IllegalStateException(message);
        }
        BleLog.e("Ble", message);
        return false;
    }

    private class Connection extends BluetoothGattCallback {
        final T device;
        BleConnectCallback<T> callback;
        BluetoothGatt gatt;
        BleMtuCallback<T> mtuCallback;
        BleNotifyCallback<T> notifyCallback;
        BleWriteCallback<T> writeCallback;

        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                close();
                if (callback != null) {
                    callback.onConnectTimeOut(device);
                }
            }
        };

        Connection(T device, BleConnectCallback<T> callback) {
            this.device = device;
            this.callback = callback;
        }

        BluetoothGattCharacteristic characteristic(UUID uuid) {
            BluetoothGattService service = gatt == null ? null : gatt.getService(options.uuidService);
            return service == null ? null : service.getCharacteristic(uuid);
        }

        /**
         * Forgets the connection first, so the events its closing raises are not reported.
         */
        void close() {
            handler.removeCallbacks(timeout);
            connections.remove(device.getBleAddress());
            device.setConnectionState(BleDevice.DISCONNECTED);
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (connections.get(device.getBleAddress()) != this) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                handler.removeCallbacks(timeout);
                device.setConnectionState(BleDevice.CONNECTED);
                if (callback != null) {
                    callback.onConnectionChanged(device);
                }
                gatt.discoverServices();
            } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A link that was up has dropped; one that never came up has failed.
                boolean dropped = device.isConnected();
                close();
                if (callback != null) {
                    if (dropped) {
                        callback.onConnectionChanged(device);
                    } else {
                        callback.onConnectException(device, status);
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (callback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onServicesDiscovered(device, gatt);
                callback.onReady(device);
            } else {
                callback.onConnectException(device, status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (mtuCallback != null) {
                mtuCallback.onMtuChanged(device, mtu, status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (notifyCallback != null && status == BluetoothGatt.GATT_SUCCESS) {
                notifyCallback.onNotifySuccess(device);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (notifyCallback != null && characteristic.getUuid().equals(options.uuidNotifyCha)) {
                notifyCallback.onChanged(device, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BleWriteCallback<T> callback = writeCallback;
            writeCallback = null;
            if (callback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onWriteSuccess(device, characteristic);
            } else {
                callback.onWriteFailed(device, status);
            }
        }
    }

    public interface InitCallback {

        void success();

        void failed(int failedCode);
    }

    /**
     * The settings a Ble is created with.
     */
    public static class Options<T extends BleDevice> {
        boolean logBleEnable = true;
        boolean throwBleException;
        boolean autoConnect;
        boolean ignoreRepeat;
        long connectTimeout = 10 * 1000;
        int maxConnectNum = 7;
        long scanPeriod = 10 * 1000;
        UUID uuidService;
        UUID uuidWriteCha;
        UUID uuidReadCha;
        UUID uuidNotifyCha;

        public Options<T> setLogBleEnable(boolean logBleEnable) {
            this.logBleEnable = logBleEnable;
            return this;
        }

        public Options<T> setThrowBleException(boolean throwBleException) {
            this.throwBleException = throwBleException;
            return this;
        }

        public Options<T> setAutoConnect(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }

        public Options<T> setIgnoreRepeat(boolean ignoreRepeat) {
            this.ignoreRepeat = ignoreRepeat;
            return this;
        }

        public Options<T> setConnectTimeout(long connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Options<T> setMaxConnectNum(int maxConnectNum) {
            this.maxConnectNum = maxConnectNum;
            return this;
        }

        public Options<T> setScanPeriod(long scanPeriod) {
            this.scanPeriod = scanPeriod;
            return this;
        }

        public Options<T> setUuidService(UUID uuidService) {
            this.uuidService = uuidService;
            return this;
        }

        public Options<T> setUuidWriteCha(UUID uuidWriteCha) {
            this.uuidWriteCha = uuidWriteCha;
            return this;
        }

        public Options<T> setUuidReadCha(UUID uuidReadCha) {
            this.uuidReadCha = uuidReadCha;
            return this;
        }

        public Options<T> setUuidNotifyCha(UUID uuidNotifyCha) {
            this.uuidNotifyCha = uuidNotifyCha;
            return this;
        }

        /**
         * Answers success when the device has a Bluetooth adapter.
         */
        public Ble<T> create(Context context, InitCallback callback) {
            Ble<T> ble = new Ble<>(this, context);
            if (ble.adapter == null) {
                callback.failed(BLUETOOTH_NOT_SUPPORTED);
            } else {
                callback.success();
            }
            return ble;
        }
    }
}
