/*
 * Wraps a Bluetooth LE pressure-test device behind a process-wide singleton. It scans for devices,
 * keeps at most one connection, writes command frames, and turns the device's notification stream
 * back into model objects, voice prompts and listener calls. Incoming bytes are gathered one at a
 * time into frames that begin with "WPG". Each complete frame is posted to the main thread, where
 * forwardData dispatches on its type byte. Every outgoing command starts with the bytes 65, 84 and
 * a command byte, and all of them go through sendData, which needs a connected current device.
 */
package com.smart.pressure;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.BleLog;
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleMtuCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;

import com.smart.pressure.callback.CommandCallback;
import com.smart.pressure.callback.ConnectCallback;
import com.smart.pressure.callback.DataCallback;
import com.smart.pressure.callback.DeviceCallback;
import com.smart.pressure.callback.HistoryCallback;
import com.smart.pressure.callback.ScanCallback;
import com.smart.pressure.callback.SerialCallback;
import com.smart.pressure.callback.UpgradeCallback;
import com.smart.pressure.callback.WarningCallback;
import com.smart.pressure.config.Group;
import com.smart.pressure.config.Mode;
import com.smart.pressure.config.Status;
import com.smart.pressure.model.DeviceData;
import com.smart.pressure.model.HistoryData;
import com.smart.pressure.model.NormalSetting;
import com.smart.pressure.model.RealData;
import com.smart.pressure.model.SmartBaseSetting;
import com.smart.pressure.model.SmartSettingBlue;
import com.smart.pressure.model.SmartSettingRed;
import com.smart.pressure.model.SmartSettingYellow;
import com.smart.pressure.util.ObjectSharedPreference;
import com.smart.pressure.util.ToolUtils;
import com.smart.pressure.util.VoiceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * All connection, parsing, upgrade and test state lives in this one instance. The listener lists
 * are plain ArrayLists with no locking. Parsed frames, posted results and the upgrade timeout all
 * run on the main looper through handler.
 */
public class PressureSDK {

    /**
     * 单例对象
     */
    private static volatile PressureSDK sInstance = null;
    /**
     * Library handle built by initBle. release calls released() on it and then drops this whole
     * instance.
     */
    private Ble<BleDevice> ble;
    private final String TAG = PressureSDK.class.getSimpleName();
    /**
     * Milliseconds allowed between two firmware-upgrade steps before timeoutRunnable reports
     * failure. checkTimeout re-arms it after each step.
     */
    private static final int TIMEOUT = 10000;
    /**
     * Register methods skip duplicates, and dispatch loops skip null entries, so a null listener
     * can be registered without breaking dispatch.
     */
    private List<ConnectCallback> connectCallbacks = new ArrayList<>();
    private List<DataCallback> receiveCallbacks = new ArrayList<>();
    private List<DeviceCallback> deviceCallbacks = new ArrayList<>();
    private List<WarningCallback> warningCallbacks = new ArrayList<>();
    /**
     * Assigned on every connection-state change, including disconnects, and set to null by
     * disconnectDevice. sendData, isConnected and the device-id cache key all read it.
     */
    private BleDevice currentDevice;
    /**
     * Holds the bytes of the frame being assembled by the notify callback. It is cleared on each
     * new connection, on a header mismatch and after each complete frame.
     */
    private List<Byte> recvs = new ArrayList<>();
    /**
     * Reset to false on each connection and set to true when a type-4 frame arrives.
     */
    private boolean isNewDevice;
    /**
     * Bound to the main looper, so scan events, connection events, write results, parsed frames
     * and the upgrade timeout all run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last listener passed to getDeviceId. A later type-8 frame also answers it, even when the id
     * came from the cache.
     */
    private SerialCallback serialCallback;
    /**
     * Queue of prebuilt firmware packets, sent front first. Each 0xAA or 0xAC reply from the
     * device sends and removes one packet.
     */
    private List<byte[]> packs = new ArrayList<>();
    private UpgradeCallback mUpgradeCallback;
    /**
     * Fires when no upgrade reply has come within TIMEOUT ms of the last step. It clears the
     * upgrade state before reporting, so the error handler can start a new upgrade straight away.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            resetUpgradeStatus();
            if (mUpgradeCallback != null)
                mUpgradeCallback.onError("更新固件超时");
        }
    };
    /**
     * Packet count captured when an upgrade starts and used as the progress denominator.
     * resetUpgradeStatus sets it to zero, which turns off progress reports.
     */
    private int totalPacks;
    /**
     * Blocks a second upgradeFirmware call until resetUpgradeStatus runs. That happens on success,
     * timeout, disconnect, a read error or release.
     */
    private boolean isUpgrading;
    /**
     * Payload length of the frame in progress, read from its fifth byte. It is -1 after each
     * connect until the first frame reaches that byte.
     */
    private int len = -1;
    private ObjectSharedPreference osp;
    private VoiceUtils mVoiceUtils;
    /**
     * Maps the number tokens built by getNumVoice to clip file names. The constructor fills it.
     */
    private Map<String, String> mMap = new HashMap<>();
    /**
     * Always a "." before the decimals, whatever the device locale, as getNumVoice splits on it.
     */
    private DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * One mutable object that type-1 frames update in place and then hand to every DataCallback,
     * so listeners receive the same instance each time. Connect and disconnect handling also reset
     * some of its fields.
     */
    private RealData realData = new RealData();
    private HistoryCallback historyCallback;
    /**
     * Reused for every history frame and cleared first. A list handed to onHistory earlier
     * therefore changes when the next type-5 or type-6 frame arrives.
     */
    private List<HistoryData> historyDataList = new ArrayList<>();

    private static Context getContext() {
        return ContextProvider.get().getContext();
    }

    /**
     * Double-checked locking: the class lock is taken only while no instance exists. After release
     * sets sInstance to null, the next call builds a fresh instance, which runs initBle again.
     */
    public static PressureSDK getInstance() {
        if (null == sInstance) {
            synchronized (PressureSDK.class) {
                if (null == sInstance) {
                    sInstance = new PressureSDK();
                }
            }
        }
        return sInstance;

    }

    /**
     * Registers clip names for "0.1" to "0.9", for the single digits "0" to "9", for the nine tens
     * "10" to "90" and for ".", then starts the Bluetooth library.
     */
    private PressureSDK() {
        osp = new ObjectSharedPreference(getContext());
        mVoiceUtils = VoiceUtils.getVoiceUtils(getContext());
        for (int i = 1; i <= 9; i++) {
            mMap.put("0." + i, "0." + i + ".mp3");
        }
        for (int i = 0; i <= 9; i++) {
            mMap.put(String.valueOf(i), i + ".mp3");
        }
        for (int i = 10; i <= 90; i += 10) {
            mMap.put(String.valueOf(i), i + ".mp3");
        }
        mMap.put(".", "dot.mp3");
        initBle();
    }

    /**
     * Writes go to one characteristic, while reads and notifications share another. The limit of
     * one connection matches the disconnect-before-connect step in connectDevice. The init result
     * is only logged, and callers are never told about it.
     */
    private void initBle() {
        ble = Ble.<BleDevice>options()
                .setLogBleEnable(false)  // 设置是否输出打印蓝牙日志
                .setThrowBleException(true)    // 设置是否抛出蓝牙异常
                .setAutoConnect(true)  // 设置是否自动连接
                .setIgnoreRepeat(true)  // 设置是否过滤扫描到的设备(已经扫描到的不会再次扫描)
                .setConnectTimeout(5 * 1000)   // 设置连接超时时长
                .setMaxConnectNum(1)   // 最大连接数量
                .setScanPeriod(10 * 1000)    // 设置扫描时长
                .setUuidService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"))
                .setUuidWriteCha(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"))
                .setUuidReadCha(UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb"))
                .setUuidNotifyCha(UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb"))
                .create(getContext(), new Ble.InitCallback() {
                    @Override
                    public void success() {
                        BleLog.e(TAG, "初始化成功");
                    }

                    @Override
                    public void failed(int failedCode) {
                        BleLog.e(TAG, "初始化失败：" + failedCode);
                    }
                });
    }

    /**
     * Any running scan is stopped first, so only the new callback receives events. Every event is
     * posted to the main thread.
     */
    public void startScan(final ScanCallback callback) {
        if (ble.isScanning()) {
            stopScan();
        }
        ble.startScan(new BleScanCallback<BleDevice>() {
            @Override
            public void onLeScan(final BleDevice device, int rssi, byte[] scanRecord) {
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onScan(device);
                        }
                    });

                }
            }

            @Override
            public void onStart() {
                super.onStart();
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStart();
                        }
                    });
                }
            }

            @Override
            public void onStop() {
                super.onStop();
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStop();
                        }
                    });
                }
            }

            // A scan failure reaches the caller as a plain onStop; the error code only goes to the
            // log.
            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                BleLog.e(TAG, "onScanFailed: " + errorCode);
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStop();
                        }
                    });
                }
            }
        });
    }

    public void stopScan() {
        ble.stopScan();
    }

    /**
     * A null device reports onFailed(null) to every connect listener at once, on the caller's
     * thread. Otherwise the current link is dropped first. A successful link does not produce
     * onConnected here; that waits for the device's type-2 frame in forwardData.
     */
    public void connectDevice(BleDevice device) {
        if (device == null) {
            for (ConnectCallback callback : connectCallbacks) {
                if (callback != null) {
                    callback.onFailed(null);
                }
            }
            return;
        }
        disconnectDevice();
        ble.connect(device, connectCallback);
    }

    /**
     * Shared by every connect call. disconnectDevice cancels it in the library, and connectDevice
     * passes it again right after.
     */
    private BleConnectCallback<BleDevice> connectCallback = new BleConnectCallback<BleDevice>() {
        @Override
        public void onConnectionChanged(final BleDevice device) {
            // Recorded on every change, so isConnected also reflects a disconnect.
            currentDevice = device;
            if (device.isConnected()) {
                // Resets the frame parser and the session counters, so leftover bytes from an
                // earlier link cannot join the first frame of this one.
                isNewDevice = false;
                len = -1;
                realData.setTotalTime(0);
                realData.setTimes(1);
                recvs.clear();
            } else if (device.isDisconnected()) {
                // A dropped link ends any firmware upgrade and clears the testing flag. Without
                // that, the settings setters would keep refusing changes.
                resetUpgradeStatus();
                realData.setTesting(false);
                for (ConnectCallback callback : connectCallbacks) {
                    if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onDisconnected(device);
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onConnectTimeOut(final BleDevice device) {
            super.onConnectTimeOut(device);
            BleLog.e(TAG, "onConnectTimeOut: " + device.getBleAddress());
            for (ConnectCallback callback : connectCallbacks) {
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailed(device);
                        }
                    });
                }
            }
        }

        @Override
        public void onConnectCancel(BleDevice device) {
            super.onConnectCancel(device);
            BleLog.e(TAG, "onConnectCancel: " + device.getBleName());
        }

        @Override
        public void onServicesDiscovered(BleDevice device, BluetoothGatt gatt) {
            super.onServicesDiscovered(device, gatt);
        }

        @Override
        public void onReady(final BleDevice device) {
            super.onReady(device);
            ble.setMTU(device.getBleAddress(), 120, new BleMtuCallback<BleDevice>() {
                @Override
                public void onMtuChanged(BleDevice device, int mtu, int status) {
                    super.onMtuChanged(device, mtu, status);
                    BleLog.d(TAG, "mtu:" + mtu + " -> status:" + status);

                    ble.enableNotify(device, true, new BleNotifyCallback<BleDevice>() {

                        @Override
                        public void onChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {
                            byte[] datas = characteristic.getValue();
                            // Frames start with "WPG", byte 4 holds the payload length
                            for (byte d : datas) {
                                // Each byte is appended and then checked by position. A wrong
                                // first, second or third byte empties the buffer along with that
                                // byte, so assembly starts over with the next 'W'.
                                recvs.add(d);
                                if (recvs.size() == 1) {
                                    if (recvs.get(0) != 'W') {
                                        recvs.clear();
                                    }
                                } else if (recvs.size() == 2) {
                                    if (recvs.get(1) != 'P') {
                                        recvs.clear();
                                    }
                                } else if (recvs.size() == 3) {
                                    if (recvs.get(2) != 'G') {
                                        recvs.clear();
                                    }
                                } else if (recvs.size() == 5) {
                                    // Masked to 0..255, so a payload can hold up to 255 bytes and
                                    // a whole frame up to 260.
                                    len = recvs.get(4) & 0xFF;
                                }
                                // len + 5 is at least 5, and len is refreshed when the fifth byte
                                // arrives, before this test runs. A stale value from the previous
                                // frame therefore cannot end the next frame early. Example: a
                                // length byte of 14 sends the frame on once 19 bytes are held,
                                // which is exactly the minimum that type 1 needs.
                                if (len != -1 && recvs.size() == len + 5) {
                                    // The frame is copied out before the buffer is cleared.
                                    // Handling is posted to the main thread while this callback
                                    // goes on collecting bytes.
                                    final byte[] result = ToolUtils.toPrimitive(recvs);
                                    recvs.clear();
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            forwardData(result);
                                        }
                                    });
                                }

                            }
                        }

                        @Override
                        public void onNotifySuccess(BleDevice device) {
                            super.onNotifySuccess(device);
                            BleLog.e(TAG, "onNotifySuccess: " + device.getBleName());
                        }

                    });
                }
            });
        }

        @Override
        public void onConnectException(final BleDevice device, int errorCode) {
            super.onConnectException(device, errorCode);
            for (ConnectCallback callback : connectCallbacks) {
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailed(device);
                        }
                    });
                }
            }
        }
    };

    /**
     * Cancels a pending connect or closes an open link, forgets the device, then cancels the
     * shared callback and disconnects everything the library still holds. currentDevice becomes
     * null here, so isConnected returns false at once, before the library reports the disconnect.
     */
    public void disconnectDevice() {
        if (currentDevice != null) {
            if (currentDevice.isConnecting()) {
                ble.cancelConnecting(currentDevice);
            } else if (currentDevice.isConnected()) {
                ble.disconnect(currentDevice);
            }
            currentDevice = null;
        }
        ble.cancelCallback(connectCallback);
        ble.disconnectAll();
    }

    /**
     * Listeners are cleared first, so the disconnect started here reaches none of them. After the
     * library is released the singleton is dropped, and the next getInstance builds a new one.
     */
    public void release() {
        connectCallbacks.clear();
        receiveCallbacks.clear();
        deviceCallbacks.clear();
        warningCallbacks.clear();
        disconnectDevice();
        mVoiceUtils.stopVoice();
        ble.released();
        sInstance = null;
        resetUpgradeStatus();
    }

    /**
     * Connection is checked before data, so null data on an unconnected device reports "not
     * connected". Those early failures call onSendFailed straight away on the caller's thread,
     * while write results are posted to the main thread. A null callback is allowed; internal
     * commands use it.
     */
    private void sendData(byte[] datas, final CommandCallback callback) {
        if (currentDevice == null || !isConnected()) {
            if (callback != null) {
                callback.onSendFailed("设备未连接");
            }
            return;
        }
        if (datas == null) {
            if (callback != null) {
                callback.onSendFailed("数据不能为空");
            }
            return;
        }
        BleLog.d(TAG, "send:" + ToolUtils.bytes2hex(datas) + " -> length:" + datas.length);
        ble.write(currentDevice, datas, new BleWriteCallback<BleDevice>() {
            @Override
            public void onWriteSuccess(BleDevice bleDevice, BluetoothGattCharacteristic characteristic) {
                BleLog.d(TAG, "onWriteSuccess");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSendSucceed();
                        }
                    }
                });
            }

            @Override
            public void onWriteFailed(BleDevice bleDevice, final int failedCode) {
                super.onWriteFailed(bleDevice, failedCode);
                BleLog.d(TAG, "onWriteFailed");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSendFailed("failedCode:" + failedCode);
                        }
                    }
                });
            }
        });
    }

    /**
     * False when no device is recorded, otherwise the library's own connection state.
     */
    public boolean isConnected() {
        if (currentDevice == null) {
            return false;
        }
        return currentDevice.isConnected();
    }

    /**
     * Adding the same listener twice has no effect; unregistering one that was never added does
     * nothing.
     */
    public void registerConnectCallback(ConnectCallback callback) {
        if (!connectCallbacks.contains(callback)) {
            connectCallbacks.add(callback);
        }
    }

    public void unregisterConnectCallback(ConnectCallback callback) {
        connectCallbacks.remove(callback);
    }

    public void registerDataCallback(DataCallback callback) {
        if (!receiveCallbacks.contains(callback)) {
            receiveCallbacks.add(callback);
        }
    }

    public void unregisterDataCallback(DataCallback callback) {
        receiveCallbacks.remove(callback);
    }

    public void registerDeviceCallback(DeviceCallback callback) {
        if (!deviceCallbacks.contains(callback)) {
            deviceCallbacks.add(callback);
        }
    }

    public void unregisterDeviceCallback(DeviceCallback callback) {
        deviceCallbacks.remove(callback);
    }

    public void registerWarnCallback(WarningCallback callback) {
        if (!warningCallbacks.contains(callback)) {
            warningCallbacks.add(callback);
        }
    }

    public void unregisterWarnCallback(WarningCallback callback) {
        warningCallbacks.remove(callback);
    }

    /**
     * A frame is laid out as header bytes 0 to 2, the type in byte 3, the payload length in byte 4
     * and the payload from byte 5. Frames under 5 bytes and unknown types are ignored. Every type
     * that reads fixed offsets checks its own minimum length first.
     */
    private void forwardData(byte[] datas) {
        BleLog.d(TAG, "recv:" + ToolUtils.bytes2hex(datas) + " -> length:" + datas.length);
        if (datas.length < 5) {
            return;
        }
        // Type 1 is a live status frame and needs 19 bytes, which is 14 payload bytes.
        if (datas[3] == 1) {
            if (datas.length < 19) {
                return;
            }
            // Mode byte: 0 means no mode and not testing, 1 normal, 2 smart. Any other value
            // leaves the earlier mode and testing flag unchanged. The testing flag is what makes
            // setNormalSetting and setSmartSetting refuse changes.
            if (datas[5] == 0) {
                realData.setTesting(false);
                realData.setMode(Mode.NONE);
            } else if (datas[5] == 1) {
                realData.setTesting(true);
                realData.setMode(Mode.NORMAL);
            } else if (datas[5] == 2) {
                realData.setTesting(true);
                realData.setMode(Mode.SMART);
            }
            // Group values 1 to 3 map to the three groups; anything else, including 0, maps to
            // NONE.
            if (datas[6] == 1) {
                realData.setGroup(Group.GROUP1);
            } else if (datas[6] == 2) {
                realData.setGroup(Group.GROUP2);
            } else if (datas[6] == 3) {
                realData.setGroup(Group.GROUP3);
            } else {
                realData.setGroup(Group.NONE);
            }
            // Status values outside 0 to 3 leave the previous status in place.
            switch (datas[7]) {
                case 0:
                    realData.setStatus(Status.IDLE);
                    break;
                case 1:
                    realData.setStatus(Status.TESTING);
                    break;
                case 2:
                    realData.setStatus(Status.RESULT_UNQUALIFIED);
                    break;
                case 3:
                    realData.setStatus(Status.RESULT_QUALIFIED);
                    break;
            }
            int times = datas[8] & 0xFF;
            realData.setTimes(times);

            // Two device bytes go into the low half of a zeroed 4-byte array, are parsed as
            // base-16 text and divided by 100. For example 0x03, 0xE8 gives 1000, which becomes
            // 10.00. The zeroed high bytes keep the result non-negative.
            byte[] pressure_reals = new byte[4];
            pressure_reals[2] = datas[9];
            pressure_reals[3] = datas[10];

            float pressure_real = Integer.parseInt(ToolUtils.bytes2hex(pressure_reals), 16) / 100f;
            realData.setPressure_real(pressure_real);

            byte[] pressure_starts = new byte[4];
            pressure_starts[2] = datas[11];
            pressure_starts[3] = datas[12];

            float pressure_start = Integer.parseInt(ToolUtils.bytes2hex(pressure_starts), 16) / 100f;
            realData.setPressure_start(pressure_start);

            byte[] pressure_ends = new byte[4];
            pressure_ends[2] = datas[13];
            pressure_ends[3] = datas[14];
            float pressure_end = Integer.parseInt(ToolUtils.bytes2hex(pressure_ends), 16) / 100f;
            realData.setPressure_end(pressure_end);

            // Minutes and seconds are combined into seconds, e.g. 5 and 30 give 330. The live time
            // below is built the same way.
            int minT = datas[15] & 0xFF;
            int secT = datas[16] & 0xFF;
            int totalTime = minT * 60 + secT;
            realData.setTotalTime(totalTime);

            int min = datas[17] & 0xFF;
            int sec = datas[18] & 0xFF;
            int realTime = min * 60 + sec;
            realData.setRealTime(realTime);

            // Listeners are called directly, on the main thread, with the shared realData.
            for (DataCallback callback : receiveCallbacks) {
                if (callback != null) {
                    callback.onData(realData);
                }
            }
        } else if (datas[3] == 2) {
            // Type 2 is the device's ready frame. It stores 16 under "maxK" in the "config"
            // preferences; a later type-10 reply changes it to 20.
            SharedPreferences pref = getContext().getSharedPreferences("config", Context.MODE_PRIVATE);
            pref.edit().putInt("maxK", 16).apply();
            // Each of the four settings comes from storage, or defaults when nothing is saved. The
            // device is thus sent the last values accepted by the setters.
            NormalSetting normalSetting = osp.get(NormalSetting.class);
            if (normalSetting == null) {
                normalSetting = new NormalSetting();
            }
            byte[] ns = normalSetting.getBytes();
            SmartSettingRed smartSettingRed = osp.get(SmartSettingRed.class);
            if (smartSettingRed == null) {
                smartSettingRed = new SmartSettingRed();
            }
            byte[] ss1 = smartSettingRed.getBytes();
            SmartSettingBlue smartSettingBlue = osp.get(SmartSettingBlue.class);
            if (smartSettingBlue == null) {
                smartSettingBlue = new SmartSettingBlue();
            }
            byte[] ss2 = smartSettingBlue.getBytes();
            SmartSettingYellow smartSettingYellow = osp.get(SmartSettingYellow.class);
            if (smartSettingYellow == null) {
                smartSettingYellow = new SmartSettingYellow();
            }
            byte[] ss3 = smartSettingYellow.getBytes();

            // The last header byte is set to the combined length of the four blocks. It is cast to
            // a byte, so only totals up to 255 fit.
            byte[] heads = new byte[]{65, 84, 80, 0};
            int settingsLength = ns.length + ss1.length + ss2.length + ss3.length;
            heads[heads.length - 1] = (byte) settingsLength;
            byte[] settings = new byte[heads.length + settingsLength];
            System.arraycopy(heads, 0, settings, 0, heads.length);
            // The blocks are laid back to back: normal settings at offset 4, then red, blue and
            // yellow, each starting where the previous one ends.
            System.arraycopy(ns, 0, settings, heads.length, ns.length);
            System.arraycopy(ss1, 0, settings, heads.length + ns.length, ss1.length);
            System.arraycopy(ss2, 0, settings, heads.length + ns.length + ss1.length, ss2.length);
            System.arraycopy(ss3, 0, settings, heads.length + ns.length + ss1.length + ss2.length, ss3.length);
            // Sent with no callback, so a failed write here only shows in the log.
            sendData(settings, null);
            mVoiceUtils.playVoice("蓝牙连接成功.mp3");
            // This is where connect listeners hear onConnected, on the main thread, only after the
            // device has sent this frame.
            for (ConnectCallback callback : connectCallbacks) {
                if (callback != null) {
                    callback.onConnected(currentDevice);
                }
            }
            // Reading the factory date is put off by 20 ms, until after the settings write has
            // been issued. Its answer arrives as a type-10 frame.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    readFactoryTime();
                }
            }, 20);
        } else if (datas[3] == 3) {
            // Type 3 is a voice event and needs a sixth byte holding the event code.
            if (datas.length < 6) {
                return;
            }
            // Codes 1 to 10 come in pairs: odd codes start stage (code + 1) / 2 and even codes end
            // it. For example, code 7 speaks the prefix clip, the number "4.00" and the start
            // phrase.
            if (datas[5] < 11) {
                List<String> paths = new ArrayList<>();
                paths.add("第.mp3");
                switch (datas[5]) {
                    case 1: {
                        getNumVoice(paths, "1.00");
                        paths.add("阶段测试开始.mp3");
                        break;
                    }
                    case 2: {
                        getNumVoice(paths, "1.00");
                        paths.add("阶段测试结束.mp3");
                        break;
                    }
                    case 3: {
                        getNumVoice(paths, "2.00");
                        paths.add("阶段测试开始.mp3");
                        break;
                    }
                    case 4: {
                        getNumVoice(paths, "2.00");
                        paths.add("阶段测试结束.mp3");
                        break;
                    }
                    case 5: {
                        getNumVoice(paths, "3.00");
                        paths.add("阶段测试开始.mp3");
                        break;
                    }
                    case 6: {
                        getNumVoice(paths, "3.00");
                        paths.add("阶段测试结束.mp3");
                        break;
                    }
                    case 7: {
                        getNumVoice(paths, "4.00");
                        paths.add("阶段测试开始.mp3");
                        break;
                    }
                    case 8: {
                        getNumVoice(paths, "4.00");
                        paths.add("阶段测试结束.mp3");
                        break;
                    }
                    case 9: {
                        getNumVoice(paths, "5.00");
                        paths.add("阶段测试开始.mp3");
                        break;
                    }
                    case 10: {
                        getNumVoice(paths, "5.00");
                        paths.add("阶段测试结束.mp3");
                        break;
                    }
                }
                mVoiceUtils.playVoice(paths);
            } else {
                // Codes 11 to 13 are alarms. Each one plays its clip through continuePlay and
                // sends onError to every data listener. Higher codes are ignored.
                switch (datas[5]) {
                    case 11:
                        mVoiceUtils.continuePlay("水压过高.mp3");
                        for (DataCallback callback : receiveCallbacks) {
                            if (callback != null) {
                                callback.onError("水压过高");
                            }
                        }
                        break;
                    case 12:
                        mVoiceUtils.continuePlay("温度过高.mp3");
                        for (DataCallback callback : receiveCallbacks) {
                            if (callback != null) {
                                callback.onError("温度过高");
                            }
                        }
                        break;
                    case 13:
                        mVoiceUtils.continuePlay("加压故障.mp3");
                        for (DataCallback callback : receiveCallbacks) {
                            if (callback != null) {
                                callback.onError("加压故障，请停止试压");
                            }
                        }
                        break;
                }
            }
        } else if (datas[3] == 4) {
            // Type 4 marks the device and answers right away with a fixed reply command.
            isNewDevice = true;
            byte[] replys = new byte[]{65, 84, 0x60, 1, 1};
            sendData(replys, null);
        } else if (datas[3] == 5) {
            // Type 5 carries history. The list is cleared even when no history callback is set,
            // but it is only filled and delivered when one is.
            historyDataList.clear();
            if (historyCallback != null) {
                byte[] tmp = new byte[datas.length - 5];
                System.arraycopy(datas, 5, tmp, 0, tmp.length);
                // The payload is read in 3-byte records: a minute byte, then a 2-byte value
                // divided by 100. For example 05, 01, F4 gives minute 5 and value 5.00. When the
                // payload is not a multiple of 3, an empty list is delivered.
                if (tmp.length % 3 == 0) {
                    for (int i = 0; i < tmp.length; i += 3) {
                        HistoryData historyData = new HistoryData();
                        historyData.setMin(tmp[i] & 0xFF);
                        byte[] values = new byte[4];
                        values[2] = tmp[i + 1];
                        values[3] = tmp[i + 2];
                        float value = Integer.parseInt(ToolUtils.bytes2hex(values), 16) / 100f;
                        historyData.setValue(value);
                        historyDataList.add(historyData);
                    }
                }
                historyCallback.onHistory(historyDataList);
            }
        } else if (datas[3] == 6) {
            // Type 6 delivers an empty history list.
            historyDataList.clear();
            if (historyCallback != null) {
                historyCallback.onHistory(historyDataList);
            }
        } else if (datas[3] == 7) {
            // Type 7 reports battery and temperature and needs 10 bytes.
            if (datas.length < 10) {
                return;
            }
            int battery = datas[5] & 0xFF;
            boolean temperatureWarning = datas[6] == 1;
            int temperature = datas[7] & 0xFF;
            int highTemperature = datas[8] & 0xFF;
            boolean isCharging = datas[9] == 1;
            // A battery of zero plays a warning and sends onError, and the device data below is
            // still reported.
            if (battery == 0) {
                mVoiceUtils.continuePlay("电池电量不够.mp3");
                for (DataCallback callback : receiveCallbacks) {
                    if (callback != null) {
                        callback.onError("电量不足");
                    }
                }
            }

            DeviceData deviceData = new DeviceData();
            deviceData.setBattery(battery);
            deviceData.setTemperatureWarning(temperatureWarning);
            deviceData.setTemperature(temperature);
            deviceData.setHighTemperature(highTemperature);
            deviceData.setCharging(isCharging);

            for (DeviceCallback callback : deviceCallbacks) {
                if (callback != null) {
                    callback.onData(deviceData);
                }
            }
        } else if (datas[3] == 8) {
            // Type 8 carries the device id. Its payload is turned into hex text, sent to the last
            // getDeviceId listener and cached under the current device's address for later
            // getDeviceId calls.
            byte[] ids = new byte[datas.length - 5];
            System.arraycopy(datas, 5, ids, 0, ids.length);
            String deviceId = ToolUtils.bytes2hex(ids);
            if (serialCallback != null) {
                serialCallback.onDeviceId(deviceId);
            }
            if (currentDevice != null) {
                SharedPreferences pref = getContext().getSharedPreferences("pressure_pref", Context.MODE_PRIVATE);
                pref.edit().putString("deviceId_" + currentDevice.getBleAddress(), deviceId).apply();
            }
        } else if (datas[3] == 10) {
            // Type 10 answers readFactoryTime. "maxK" is set to 20 before the length check, so
            // even a short reply changes it.
            SharedPreferences pref = getContext().getSharedPreferences("config", Context.MODE_PRIVATE);
            pref.edit().putInt("maxK", 20).apply();
            if (datas.length < 8) {
                return;
            }
            int year = datas[5] & 0xFF;
            int month = datas[6] & 0xFF;
            int day = datas[7] & 0xFF;
            BleLog.d(TAG, "get:" + year + "-" + month + "-" + day);
            // The year is two digits. A value outside 21 to 99 is replaced with today's date, e.g.
            // a calendar year of 2025 and month index 2 send 25 and 3.
            if (year < 21 || year > 99) {
                Calendar calendar = Calendar.getInstance();
                setFactoryTime(calendar.get(Calendar.YEAR) % 100, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
            }
        } else if (datas[3] == (byte) 0xAA) {
            // 0xAA means the device accepted the upgrade start, so the first packet goes out.
            // Progress uses integer math: with 40 packets, sending the first leaves 39 and reports
            // 100 * 1 / 40 = 2.
            if (!packs.isEmpty()) {
                sendData(packs.remove(0), null);
                // The totalPacks check keeps a late reply after a reset from dividing by zero.
                if (mUpgradeCallback != null && totalPacks != 0) {
                    mUpgradeCallback.onProgress(100 * (totalPacks - packs.size()) / totalPacks);
                }
            }
            // Each reply re-arms the timeout, so TIMEOUT limits the gap between steps, not the
            // whole upgrade.
            checkTimeout();
        } else if (datas[3] == (byte) 0xAC) {
            // 0xAC acknowledges a packet and the next one goes out. Once the queue is empty, the
            // finish command 0xAB with no payload is sent instead.
            if (!packs.isEmpty()) {
                sendData(packs.remove(0), null);
                if (mUpgradeCallback != null && totalPacks != 0) {
                    mUpgradeCallback.onProgress(100 * (totalPacks - packs.size()) / totalPacks);
                }
            } else {
                byte[] cmd = {65, 84, (byte) 0xAB, 0};
                sendData(cmd, null);
            }
            checkTimeout();
        } else if (datas[3] == (byte) 0xAB) {
            // 0xAB confirms the finish. Upgrade state is cleared before success is reported, so
            // the handler can start another upgrade.
            resetUpgradeStatus();
            if (mUpgradeCallback != null) {
                mUpgradeCallback.onSucceed();
            }
        } else if (datas[3] == 11) {
            // Type 11 needs a sixth byte. Only a value of 1 raises a leak warning, and nothing is
            // sent when the leak clears.
            if (datas.length < 6) {
                return;
            }
            boolean isLeak = datas[5] == 1;
            if (isLeak) {
                for (WarningCallback callback : warningCallbacks) {
                    if (callback != null) {
                        callback.onWarning(WarningCallback.ERROR_LEAK);
                    }
                }
            }
        }
    }

    /**
     * Returns the stored settings or fresh defaults. Defaults are not saved here; only the setters
     * save.
     */
    public NormalSetting getNormalSetting() {
        NormalSetting normalSetting = osp.get(NormalSetting.class);
        if (normalSetting == null) {
            normalSetting = new NormalSetting();
        }
        return normalSetting;
    }

    public SmartSettingRed getSmartSettingRed() {
        SmartSettingRed smartSetting = osp.get(SmartSettingRed.class);
        if (smartSetting == null) {
            smartSetting = new SmartSettingRed();
        }
        return smartSetting;
    }

    public SmartSettingBlue getSmartSettingBlue() {
        SmartSettingBlue smartSetting = osp.get(SmartSettingBlue.class);
        if (smartSetting == null) {
            smartSetting = new SmartSettingBlue();
        }
        return smartSetting;
    }

    public SmartSettingYellow getSmartSettingYellow() {
        SmartSettingYellow smartSetting = osp.get(SmartSettingYellow.class);
        if (smartSetting == null) {
            smartSetting = new SmartSettingYellow();
        }
        return smartSetting;
    }

    /**
     * Refused while realData says a test is running. Null becomes defaults. Each check reports
     * only the first limit broken, and the limits come from the settings object itself.
     */
    public void setNormalSetting(NormalSetting normalSetting, CommandCallback callback) {
        if (realData.isTesting()) {
            if (callback != null) {
                callback.onSendFailed("工作中请勿修改设置");
            }
            return;
        }
        if (normalSetting == null) {
            normalSetting = new NormalSetting();
        }
        if (normalSetting.getK1() > normalSetting.getMaxK() || normalSetting.getK2() > normalSetting.getMaxK() || normalSetting.getK3() > normalSetting.getMaxK()) {
            if (callback != null) {
                callback.onSendFailed("最大试压压力" + normalSetting.getMaxK() + "kg");
            }
            return;
        }
        if (normalSetting.getK1() < normalSetting.getMinK() || normalSetting.getK2() < normalSetting.getMinK() || normalSetting.getK3() < normalSetting.getMinK()) {
            if (callback != null) {
                callback.onSendFailed("最小试压压力" + normalSetting.getMinK() + "kg");
            }
            return;
        }
        if (normalSetting.getT1() > normalSetting.getMaxT() || normalSetting.getT2() > normalSetting.getMaxT() || normalSetting.getT3() > normalSetting.getMaxT()) {
            if (callback != null) {
                callback.onSendFailed("最长试压时间" + normalSetting.getMaxT() + "min");
            }
            return;
        }
        if (normalSetting.getT1() < normalSetting.getMinT() || normalSetting.getT2() < normalSetting.getMinT() || normalSetting.getT3() < normalSetting.getMinT()) {
            if (callback != null) {
                callback.onSendFailed("最短试压时间" + normalSetting.getMinT() + "min");
            }
            return;
        }
        // Saved before sending, so values that pass the checks stay stored even if the write fails
        // or no device is connected. They are sent again in the next type-2 exchange.
        osp.save(normalSetting);
        byte[] normalHeads = new byte[]{65, 84, 0x10, 6};
        byte[] ns = normalSetting.getBytes();
        byte[] normalSettings = new byte[normalHeads.length + ns.length];
        System.arraycopy(normalHeads, 0, normalSettings, 0, normalHeads.length);
        System.arraycopy(ns, 0, normalSettings, normalHeads.length, ns.length);
        sendData(normalSettings, callback);
    }

    /**
     * Refused while testing or for a null object. The range checks in checkSmartSetting must pass
     * before anything is saved or sent.
     */
    public void setSmartSetting(SmartBaseSetting smartSetting, CommandCallback callback) {
        if (realData.isTesting()) {
            if (callback != null) {
                callback.onSendFailed("工作中请勿修改设置");
            }
            return;
        }
        if (smartSetting == null) {
            if (callback != null) {
                callback.onSendFailed("参数不能为空");
            }
            return;
        }
        if (!checkSmartSetting(smartSetting, callback)) {
            return;
        }
        // The group byte depends on the subclass: red 1, blue 2, yellow 3. Any other subclass is
        // neither saved nor rejected, and is sent with group 0.
        byte group = 0;
        if (smartSetting instanceof SmartSettingRed) {
            osp.save(smartSetting);
            group = 1;
        } else if (smartSetting instanceof SmartSettingBlue) {
            osp.save(smartSetting);
            group = 2;
        } else if (smartSetting instanceof SmartSettingYellow) {
            osp.save(smartSetting);
            group = 3;
        }
        byte[] smartHeads = new byte[]{65, 84, 0x20, 21, group};
        byte[] ss = smartSetting.getBytes();
        byte[] smartSettings = new byte[smartHeads.length + ss.length];
        System.arraycopy(smartHeads, 0, smartSettings, 0, smartHeads.length);
        System.arraycopy(ss, 0, smartSettings, smartHeads.length, ss.length);
        sendData(smartSettings, callback);
    }

    /**
     * Turns text with exactly two decimals into clip names, so every caller passes "n.00" or df
     * output. The whole part below 10 becomes one digit clip. A multiple of ten becomes one tens
     * clip. Other two-digit values become a tens clip plus a digit clip, e.g. "35.40" gives 30, 5,
     * dot, 4. "2.05" gives 2, dot, 0, 5, and ".00" adds nothing. Missing map entries are skipped.
     */
    private void getNumVoice(List<String> paths, String text) {
        String[] strings = text.split("\\.");
        int st = Integer.parseInt(strings[0]);
        if (st < 10) {
            String num = mMap.get(String.valueOf(st));
            if (!TextUtils.isEmpty(num)) {
                paths.add(num);
            }
        } else {
            if (strings[0].endsWith("0")) {
                String num = mMap.get(strings[0]);
                if (!TextUtils.isEmpty(num)) {
                    paths.add(num);
                }
            } else {
                String num1 = mMap.get(strings[0].substring(0, 1) + "0");
                if (!TextUtils.isEmpty(num1)) {
                    paths.add(num1);
                }
                String num2 = mMap.get(strings[0].substring(1, 2));
                if (!TextUtils.isEmpty(num2)) {
                    paths.add(num2);
                }
            }
        }
        if (!strings[1].equals("00")) {
            String dot = mMap.get(".");
            if (!TextUtils.isEmpty(dot)) {
                paths.add(dot);
            }
            String tenths = mMap.get(strings[1].substring(0, 1));
            if (!TextUtils.isEmpty(tenths)) {
                paths.add(tenths);
            }
            if (!strings[1].endsWith("0")) {
                String hundredths = mMap.get(strings[1].substring(1, 2));
                if (!TextUtils.isEmpty(hundredths)) {
                    paths.add(hundredths);
                }
            }
        }
    }


    /**
     * Checks only K1 for pressure, T1 and T2 for time and D1 and D2 for drop. The first limit
     * broken is reported. Drop limits are shown divided by 10, e.g. a maxD of 15 reads as 1.5.
     */
    private boolean checkSmartSetting(SmartBaseSetting smartSetting, CommandCallback callback) {
        if (smartSetting.getK1() > smartSetting.getMaxK()) {
            if (callback != null) {
                callback.onSendFailed("最大试压压力" + smartSetting.getMaxK() + "kg");
            }
            return false;
        }
        if (smartSetting.getK1() < smartSetting.getMinK()) {
            if (callback != null) {
                callback.onSendFailed("最小试压压力" + smartSetting.getMinK() + "kg");
            }
            return false;
        }
        if (smartSetting.getT1() > smartSetting.getMaxT() || smartSetting.getT2() > smartSetting.getMaxT()) {
            if (callback != null) {
                callback.onSendFailed("最长试压时间" + smartSetting.getMaxT() + "min");
            }
            return false;
        }
        if (smartSetting.getT1() < smartSetting.getMinT() || smartSetting.getT2() < smartSetting.getMinT()) {
            if (callback != null) {
                callback.onSendFailed("最短试压时间" + smartSetting.getMinT() + "min");
            }
            return false;
        }
        if (smartSetting.getD1() > smartSetting.getMaxD() || smartSetting.getD2() > smartSetting.getMaxD()) {
            if (callback != null) {
                callback.onSendFailed("最大压降" + smartSetting.getMaxD() / 10f + "kg");
            }
            return false;
        }
        if (smartSetting.getD1() < smartSetting.getMinD() || smartSetting.getD2() < smartSetting.getMinD()) {
            if (callback != null) {
                callback.onSendFailed("最小压降" + smartSetting.getMinD() / 10f + "kg");
            }
            return false;
        }
        return true;
    }

    /**
     * Builds one clip sequence from the shared realData: run number, start pressure, minutes held,
     * current pressure and the drop, which is start pressure minus current pressure.
     */
    public void playDataVoice() {
        List<String> paths = new ArrayList<>();
        paths.add("第.mp3");
        getNumVoice(paths, realData.getTimes() + ".00");
        paths.add("次起始压力为.mp3");
        getNumVoice(paths, df.format(realData.getPressure_start()));
        paths.add("公斤.mp3");
        paths.add("已保压.mp3");
        // Minutes held are the remaining seconds divided by 60, rounded down. For example, a total
        // of 600 and a live time of 150 give 450 / 60 = 7, which is spoken as "7.00".
        String time = ToolUtils.formatNum((realData.getTotalTime() - realData.getRealTime()) / 60) + ".00";
        getNumVoice(paths, time);
        paths.add("分钟.mp3");
        paths.add("现在管道压力.mp3");
        String real = df.format(realData.getPressure_real());
        getNumVoice(paths, real);
        paths.add("公斤.mp3");
        paths.add("压降.mp3");
        String yajiang = df.format(realData.getPressure_start() - realData.getPressure_real());
        getNumVoice(paths, yajiang);
        paths.add("公斤.mp3");
        mVoiceUtils.playVoice(paths);
    }

    /**
     * Speaks the chosen pressure as a whole number, e.g. 16 becomes "16.00", between two fixed
     * phrases.
     */
    public void playGroupVoice(int kg) {
        List<String> paths = new ArrayList<>();
        paths.add("已选择.mp3");
        getNumVoice(paths, kg + ".00");
        paths.add("公斤模式.mp3");
        mVoiceUtils.playVoice(paths);
    }

    public void playResultVoice(boolean isQualified) {
        mVoiceUtils.playVoice(isQualified ? "测试合格.mp3" : "测试异常.mp3");
    }


    public void stopVoice() {
        mVoiceUtils.stopVoice();
    }

    /**
     * A command with no payload; the write result goes to the callback.
     */
    public void clearData(CommandCallback callback) {
        byte[] replys = new byte[]{65, 84, 0x40, 0};
        sendData(replys, callback);
    }

    /**
     * A non-null group other than the three real ones is sent as 0. The mode byte 2 is the same
     * value that type-1 frames use for SMART.
     */
    public void startSmartTest(Group group, CommandCallback callback) {
        if (group == null) {
            if (callback != null) {
                callback.onSendFailed("请选择测试组");
            }
            return;
        }
        byte g = 0;
        if (group == Group.GROUP1) {
            g = 1;
        } else if (group == Group.GROUP2) {
            g = 2;
        } else if (group == Group.GROUP3) {
            g = 3;
        }
        byte[] modes = new byte[]{65, 84, 48, 2, 2, g};
        sendData(modes, callback);
    }

    /**
     * Same frame as startSmartTest, but with mode byte 1, the value type-1 frames use for NORMAL.
     */
    public void startNormalTest(Group group, CommandCallback callback) {
        if (group == null) {
            if (callback != null) {
                callback.onSendFailed("请选择测试组");
            }
            return;
        }
        byte g = 0;
        if (group == Group.GROUP1) {
            g = 1;
        } else if (group == Group.GROUP2) {
            g = 2;
        } else if (group == Group.GROUP3) {
            g = 3;
        }
        byte[] modes = new byte[]{65, 84, 48, 2, 1, g};
        sendData(modes, callback);
    }

    /**
     * The callback is stored before sending. The answer comes as a type-5 or type-6 frame. The
     * same object also receives the write result, since HistoryCallback is passed where a
     * CommandCallback is expected.
     */
    public void syncHistory(HistoryCallback callback) {
        historyCallback = callback;
        byte[] replys = new byte[]{65, 84, 20, 1, 1};
        sendData(replys, historyCallback);
    }

    /**
     * Sent with no callback, so a failed write only shows in the log.
     */
    public void readBatteryTemperature() {
        byte[] cmd = {65, 84, 115, 0};
        sendData(cmd, null);
    }

    /**
     * The listener is stored even when no device is connected. An id cached for this address is
     * returned at once. Otherwise a read is sent, and the type-8 reply calls the listener and
     * fills the cache.
     */
    public void getDeviceId(SerialCallback serialCallback) {
        this.serialCallback = serialCallback;
        if (!isConnected()) {
            if (serialCallback != null) {
                serialCallback.onError("设备未连接");
            }
            return;
        }
        if (currentDevice != null) {
            SharedPreferences pref = getContext().getSharedPreferences("pressure_pref", Context.MODE_PRIVATE);
            String deviceId = pref.getString("deviceId_" + currentDevice.getBleAddress(), "");
            if (TextUtils.isEmpty(deviceId)) {
                readDeviceId();
            } else {
                if (serialCallback != null) {
                    serialCallback.onDeviceId(deviceId);
                }
            }
        }

    }

    private void readDeviceId() {
        byte[] cmd = {65, 84, 0x70, 0};
        sendData(cmd, null);
    }

    private void readFactoryTime() {
        byte[] cmd = {65, 84, 0x72, 0};
        sendData(cmd, null);
    }

    /**
     * Each part is cast to a byte, so callers pass a two-digit year and a month counted from 1.
     */
    private void setFactoryTime(int year, int month, int day) {
        BleLog.d(TAG, "set:" + year + "-" + month + "-" + day);
        byte[] cmd = {65, 84, 0x71, 3, (byte) year, (byte) month, (byte) day};
        sendData(cmd, null);
    }

    /**
     * Checks run in order: connected, not already upgrading, file exists, ".bin" name. Only then
     * is the file cut into packets and the start command sent. Packets go out one per device
     * reply, in forwardData.
     */
    public void upgradeFirmware(String binFilePath, UpgradeCallback callback) {
        mUpgradeCallback = callback;
        if (!isConnected()) {
            if (callback != null) {
                callback.onError("设备未连接");
            }
            return;
        }
        if (isUpgrading) {
            if (callback != null) {
                callback.onError("正在升级固件中");
            }
            return;
        }
        File binFile = new File(binFilePath);
        if (!binFile.exists()) {
            if (callback != null) {
                callback.onError("固件文件不存在");
            }
            return;
        }
        if (!binFile.getName().toLowerCase().endsWith(".bin")) {
            if (callback != null) {
                callback.onError("固件格式不正确");
            }
            return;
        }
        // Set before any file I/O. The catch below clears it again, so a read error does not leave
        // later upgrades blocked.
        isUpgrading = true;
        try {
            packs.clear();
            InputStream in = new FileInputStream(binFile);
            int packSize = 32;
            // The packet count rounds up, e.g. a 100-byte file gives 100 / 32 = 3 remainder 4, so
            // 4 packets.
            int totalSize = in.available();
            int pack = totalSize / packSize;
            if (totalSize % packSize != 0) {
                pack++;
            }
            byte[] head = {65, 84, (byte) 0xAC, 38};
            // The total count is narrowed to a short before encoding, and the same is done for
            // each packet index below.
            byte[] tp = ToolUtils.short2bytes((short) pack);
            byte[] tmp = new byte[packSize];
            byte[] lens = new byte[1];
            // The length byte is always 32, even for a last packet that carries fewer file bytes.
            lens[0] = (byte) packSize;
            int read = 0;
            int current = 1;
            // Each packet: head, total count, index, length, 32 data bytes, checksum
            while ((read = in.read(tmp)) != -1) {
                // The last packet is padded with zeros, not the previous packet's bytes.
                Arrays.fill(tmp, read, packSize, (byte) 0);
                // Packet indexes count from 1.
                byte[] cp = ToolUtils.short2bytes((short) current);
                current++;
                // The checksum is the byte sum of all 32 data bytes, padding included, wrapping at
                // 8 bits. For example, bytes 100 and 100 sum to 200, which is stored as the signed
                // byte -56.
                byte sum = 0;
                for (byte b : tmp) {
                    sum += b;
                }
                byte[] sums = new byte[]{sum};
                byte[] cmd = ToolUtils.concatAll(head, tp, cp, lens, tmp, sums);
                packs.add(cmd);
            }
            in.close();
            // The queue is complete before the start command goes out. The first packet waits for
            // the device's 0xAA reply, and the timeout covers that wait.
            totalPacks = packs.size();
            byte[] cmd = new byte[]{65, 84, (byte) 0xAA, 0};
            sendData(cmd, null);
            checkTimeout();
        } catch (Exception e) {
            // Any read error ends the upgrade and passes the exception message to the callback.
            e.printStackTrace();
            resetUpgradeStatus();
            if (callback != null) {
                callback.onError(e.getMessage());
            }
        }
    }

    private void removeRunnable() {
        handler.removeCallbacks(timeoutRunnable);
    }

    /**
     * The pending timeout is removed before a new one is posted, so at most one is ever queued.
     */
    private void checkTimeout() {
        removeRunnable();
        handler.postDelayed(timeoutRunnable, TIMEOUT);
    }

    /**
     * Leaves packs as they are; upgradeFirmware clears them when the next upgrade starts.
     */
    private void resetUpgradeStatus() {
        removeRunnable();
        totalPacks = 0;
        isUpgrading = false;
    }
}
