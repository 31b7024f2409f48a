/*
 * Runs the app-side flow end to end under Robolectric. It registers connect, data and device
 * listeners, scans, connects to the first gauge found, feeds a live reading and a battery frame,
 * then starts a normal test. Each callback is printed and nothing is asserted. Gauge.idle lets the
 * posted connection and callbacks run.
 */
package com.smart.pressure;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

import com.smart.pressure.callback.CommandCallback;
import com.smart.pressure.callback.ConnectCallback;
import com.smart.pressure.callback.DataCallback;
import com.smart.pressure.callback.ScanCallback;
import com.smart.pressure.config.Group;
import com.smart.pressure.model.RealData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: an app using the SDK against the stand-in gauge, printing what arrives.
 * Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Host: Android creates the library's provider; the gauge advertises and answers.
        Gauge gauge = new Gauge();

        // App
        final PressureSDK sdk = PressureSDK.getInstance();
        // Registered before scanning, because onScan connects straight away.
        sdk.registerConnectCallback(new ConnectCallback() {
            public void onConnected(BleDevice device) {
                System.out.println("connected: " + device.getBleAddress());
            }

            public void onDisconnected(BleDevice device) {
                System.out.println("disconnected: " + device.getBleAddress());
            }

            public void onFailed(BleDevice device) {
                System.out.println("connect failed");
            }
        });
        sdk.registerDataCallback(new DataCallback() {
            public void onData(RealData data) {
                System.out.println("reading: " + data.getPressure_real() + " kg now, " + data.getPressure_start()
                        + " kg at start, " + data.getRealTime() + " of " + data.getTotalTime() + " s, "
                        + data.getMode() + ", " + data.getStatus());
            }

            public void onError(String code) {
                System.out.println("error: " + code);
            }
        });
        sdk.registerDeviceCallback(data -> System.out.println("battery: " + data.getBattery() + "%, "
                + data.getTemperature() + " °C" + (data.isCharging() ? ", charging" : "")));
        sdk.startScan(new ScanCallback() {
            public void onStart() {
                System.out.println("scanning");
            }

            public void onStop() {
                System.out.println("scan stopped");
            }

            public void onScan(BleDevice device) {
                System.out.println("found: " + device.getBleAddress());
                // Stops the scan before connecting, in the same order Gauge.connect uses.
                sdk.stopScan();
                sdk.connectDevice(device);
            }
        });
        // Lets the scan report the gauge, and lets the posted connection and type 2 frame run.
        Gauge.idle(100);

        // Gauge: a live reading, 5.00 kg now from 6.00 kg, 2:30 of 10:00 gone
        gauge.send(1, 1, 1, 1, 1, 0x01, 0xF4, 0x02, 0x58, 0, 0, 10, 0, 2, 30);

        // Asks for battery and temperature with command 0x73; the type 7 frame below is the answer
        // that reaches the device listener.
        sdk.readBatteryTemperature();
        // Gauge: battery 80 %, 25 °C, charging
        gauge.send(7, 80, 0, 25, 60, 1);

        // Writes 'A', 'T', 48, 2, 1, 1, as the settings test asserts; success comes through a
        // posted callback, so the idle that follows delivers it.
        sdk.startNormalTest(Group.GROUP1, new CommandCallback() {
            public void onSendSucceed() {
                System.out.println("normal test started");
            }

            public void onSendFailed(String code) {
                System.out.println("normal test not started: " + code);
            }
        });
        Gauge.idle(100);
        // Resets the singleton so a later getInstance starts fresh.
        sdk.release();
    }
}
