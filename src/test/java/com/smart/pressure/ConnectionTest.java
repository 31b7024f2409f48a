/*
 * Drives the SDK singleton through its connection lifecycle against the Gauge helper under
 * Robolectric. Each test builds a new Gauge, and tearDown releases the SDK so the next getInstance
 * builds a fresh one. Callbacks land in an Events list, and Gauge.idle advances the main looper so
 * posted work and timeouts run.
 */
package com.smart.pressure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * Start, scan, connect, disconnect and release, and the frame reassembly they lead to.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private Gauge gauge;
    private final Gauge.Events events = new Gauge.Events();

    @Before
    public void setUp() throws Exception {
        gauge = new Gauge();
    }

    @After
    public void tearDown() {
        Gauge.release();
    }

    @Test
    public void startsFromTheProviderAndroidCreates() {
        assertSame(RuntimeEnvironment.getApplication(), ContextProvider.get().getContext().getApplicationContext());
        PressureSDK sdk = PressureSDK.getInstance();
        assertSame(sdk, PressureSDK.getInstance());
        // 8 is the stored normal setting's default first pressure, which is also the first payload
        // byte of the connect frame.
        assertEquals(8, sdk.getNormalSetting().getK1());
        assertFalse(sdk.isConnected());
    }

    @Test
    public void scanReportsEachGaugeOnceAndStopsAfterItsPeriod() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A second, weaker result for the same device checks that each gauge is reported only
        // once.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(gauge.device, null, -70, 1));
        PressureSDK.getInstance().startScan(events);
        // After 9 s the scan is still running and one more second brings onStop, so the scan
        // period ends between 9 and 10 s.
        Gauge.idle(9000);
        assertEquals(Arrays.asList("onStart", "onScan:" + Gauge.ADDRESS), events);
        Gauge.idle(1000);
        assertEquals("onStop", events.get(2));
    }

    @Test
    public void failedScanEndsInStop() {
        // With the adapter off the scan never starts: only onStop arrives, with no onStart.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        PressureSDK.getInstance().startScan(events);
        Gauge.idle(0);
        assertEquals(Arrays.asList("onStop"), events);
    }

    @Test
    public void connectWritesSettingsThenAsksTheFactoryDate() {
        PressureSDK sdk = PressureSDK.getInstance();
        sdk.registerConnectCallback(events);
        gauge.connect(sdk);
        byte[] settings = gauge.written();
        // 4 header bytes ('A', 'T', command 'P', length 54) plus 54 payload bytes; the payload
        // opens with the default normal setting.
        assertEquals(58, settings.length);
        assertArrayEquals(new byte[]{'A', 'T', 'P', 54, 8, 30, 10, 30, 12, 30, 8, 5, 10, 0, 15},
                Arrays.copyOf(settings, 15));
        assertEquals(Arrays.asList("蓝牙连接成功.mp3"), gauge.clips);
        assertEquals(Arrays.asList("onConnected:" + Gauge.ADDRESS), events);
        assertTrue(sdk.isConnected());
        // The factory-date query 0x72 is sent only after a delay, and 20 ms of looper time is
        // enough for it to become the latest write.
        Gauge.idle(20);
        assertArrayEquals(new byte[]{'A', 'T', 0x72, 0}, gauge.written());
    }

    @Test
    public void connectFailsForNoDeviceTimeoutAndLinkError() {
        PressureSDK sdk = PressureSDK.getInstance();
        sdk.registerConnectCallback(events);
        sdk.connectDevice(null);
        assertEquals(Arrays.asList("onFailed:null"), events);

        gauge.connect(sdk);
        // The gauge stops answering, so this connect gets no link and fails within 5 s; index 1
        // holds the earlier onConnected.
        gauge.answers = false;
        sdk.connectDevice(gauge.found);
        Gauge.idle(5000);
        assertEquals("onFailed:" + Gauge.ADDRESS, events.get(2));

        sdk.connectDevice(gauge.found);
        // A non-zero GATT status on the link change ends in onFailed, not onDisconnected.
        shadowOf(gauge.device).simulateGattConnectionChange(133, 0);
        Gauge.idle(0);
        assertEquals("onFailed:" + Gauge.ADDRESS, events.get(3));
        assertFalse(sdk.isConnected());
    }

    @Test
    public void disconnectDropAndRelease() {
        PressureSDK sdk = PressureSDK.getInstance();
        sdk.registerConnectCallback(events);
        gauge.connect(sdk);
        sdk.disconnectDevice();
        Gauge.idle(0);
        assertFalse(sdk.isConnected());
        // A disconnect the app asks for reports nothing: only the first onConnected is recorded.
        assertEquals(1, events.size());

        gauge.connect(sdk);
        // A drop from the gauge's side is reported, at index 2, after the second onConnected.
        shadowOf(gauge.gatt).notifyDisconnection(Gauge.ADDRESS);
        Gauge.idle(0);
        assertEquals("onDisconnected:" + Gauge.ADDRESS, events.get(2));
        assertFalse(sdk.isConnected());

        sdk.release();
        assertNotSame(sdk, PressureSDK.getInstance());
    }

    @Test
    public void framesAreReassembledAcrossNotificationsAfterStrayBytes() {
        PressureSDK sdk = PressureSDK.getInstance();
        sdk.registerWarnCallback(events);
        gauge.connect(sdk);
        // The SDK skips the stray 'x' and 'y' and joins the 'W', 'P', 'G' header across two
        // notifications into a type 11 frame whose one payload byte is 1.
        gauge.notify(new byte[]{'x', 'y', 'W', 'P'});
        gauge.notify(new byte[]{'G', 11, 1, 1});
        assertEquals(Arrays.asList("onWarning:0"), events);
    }
}
