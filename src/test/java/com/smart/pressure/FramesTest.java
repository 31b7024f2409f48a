/*
 * Checks how the SDK decodes each gauge frame type and what it writes back. setUp connects a new
 * Gauge, waits a second so the connect clip and factory-date query are done, then clears the
 * clips. One Events object acts as data, device and warning listener.
 */
package com.smart.pressure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.smart.pressure.config.Group;
import com.smart.pressure.config.Mode;
import com.smart.pressure.config.Status;
import com.smart.pressure.model.RealData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

/**
 * What the gauge's frames give the app, and the commands that ask for them.
 */
@RunWith(RobolectricTestRunner.class)
public class FramesTest {

    private Gauge gauge;
    private final Gauge.Events events = new Gauge.Events();
    private PressureSDK sdk;

    @Before
    public void setUp() throws Exception {
        gauge = new Gauge();
        sdk = PressureSDK.getInstance();
        sdk.registerDataCallback(events);
        sdk.registerDeviceCallback(events);
        sdk.registerWarnCallback(events);
        gauge.connect(sdk);
        Gauge.idle(1000);
        gauge.clips.clear();
    }

    @After
    public void tearDown() {
        Gauge.release();
    }

    @Test
    public void liveReading() {
        // Group byte 2 and count 3; pressures in hundredths of a kg (0x01F4 = 500 gives 5.00,
        // 0x0258 gives 6.00, 0x00C8 gives 2.00); times as minutes and seconds (10, 0 gives 600 s;
        // 2, 30 gives 150 s).
        gauge.send(1, 1, 2, 1, 3, 0x01, 0xF4, 0x02, 0x58, 0x00, 0xC8, 10, 0, 2, 30);
        RealData data = events.data;
        assertEquals(Mode.NORMAL, data.getMode());
        assertEquals(Group.GROUP2, data.getGroup());
        assertEquals(Status.TESTING, data.getStatus());
        assertTrue(data.isTesting());
        assertEquals(3, data.getTimes());
        assertEquals(5.0f, data.getPressure_real(), 0);
        assertEquals(6.0f, data.getPressure_start(), 0);
        assertEquals(2.0f, data.getPressure_end(), 0);
        assertEquals(600, data.getTotalTime());
        assertEquals(150, data.getRealTime());
    }

    @Test
    public void stageAndAlarmVoices() {
        // Each clip lasts 100 ms, so one second of looper time plays the whole sequence queued for
        // stage code 7.
        gauge.send(3, 7);
        Gauge.idle(1000);
        assertEquals(Arrays.asList("第.mp3", "4.mp3", "阶段测试开始.mp3"), gauge.clips);
        gauge.clips.clear();
        gauge.send(3, 13);
        Gauge.idle(1000);
        // Code 13 both plays an alarm clip and reaches onError.
        assertEquals(Arrays.asList("加压故障.mp3"), gauge.clips);
        assertEquals(Arrays.asList("onError:加压故障，请停止试压"), events);
    }

    @Test
    public void newGaugeIsAcknowledged() {
        // An empty type 4 frame is answered at once with command 0x60 and payload 1.
        gauge.send(4);
        assertArrayEquals(new byte[]{'A', 'T', 0x60, 1, 1}, gauge.written());
    }

    @Test
    public void history() {
        sdk.syncHistory(events);
        assertArrayEquals(new byte[]{'A', 'T', 0x14, 1, 1}, gauge.written());
        // Three bytes per point: a minute byte, then a big-endian value in hundredths.
        gauge.send(5, 1, 0x01, 0xF4, 2, 0x01, 0x90);
        assertEquals(2, events.history.get(1).getMin());
        assertEquals(4.0f, events.history.get(1).getValue(), 0);
        gauge.send(6);
        // The type 6 frame and this type 5 frame, which is too short for one point, each give an
        // empty list.
        gauge.send(5, 1, 0x01);
        assertEquals(Arrays.asList("onSendSucceed", "onHistory:2", "onHistory:0", "onHistory:0"), events);
    }

    @Test
    public void batteryAndTemperature() {
        sdk.readBatteryTemperature();
        assertArrayEquals(new byte[]{'A', 'T', 0x73, 0}, gauge.written());
        // Battery 80, warning flag 1, temperature 25, threshold 60, charging flag 1.
        gauge.send(7, 80, 1, 25, 60, 1);
        assertEquals(80, events.deviceData.getBattery());
        assertTrue(events.deviceData.isTemperatureWarning());
        assertEquals(25, events.deviceData.getTemperature());
        assertEquals(60, events.deviceData.getHighTemperature());
        assertTrue(events.deviceData.isCharging());
        // Battery 0 plays the low-battery clip, and its onError comes before that frame's
        // onDeviceData.
        gauge.send(7, 0, 0, 25, 60, 0);
        Gauge.idle(1000);
        assertEquals(Arrays.asList("电池电量不够.mp3"), gauge.clips);
        assertEquals(Arrays.asList("onDeviceData", "onError:电量不足", "onDeviceData"), events);
    }

    @Test
    public void deviceIdIsAskedOnceThenCached() {
        sdk.getDeviceId(events);
        assertArrayEquals(new byte[]{'A', 'T', 0x70, 0}, gauge.written());
        gauge.send(8, 0x12, 0xAB);
        sdk.readBatteryTemperature();
        sdk.getDeviceId(events);
        // The second request is answered from the cached id 12AB: the latest write is still the
        // 0x73 query.
        assertArrayEquals(new byte[]{'A', 'T', 0x73, 0}, gauge.written());
        assertEquals(Arrays.asList("onDeviceId:12AB", "onDeviceId:12AB"), events);
        sdk.disconnectDevice();
        sdk.getDeviceId(events);
        // Once disconnected, the request fails instead of returning the cached id.
        assertEquals("onError:设备未连接", events.get(2));
    }

    @Test
    public void factoryDateRaisesTheLimitAndIsSetWhenUnset() {
        sdk.readBatteryTemperature();
        gauge.send(10, 24, 5, 1);
        assertArrayEquals(new byte[]{'A', 'T', 0x73, 0}, gauge.written());
        // The set factory date writes nothing back and raises the normal pressure limit from 16 to
        // 20 kg.
        assertEquals(20, sdk.getNormalSetting().getMaxK());
        gauge.send(10, 0, 0, 0);
        Calendar today = Calendar.getInstance();
        // A zero date is answered with command 0x71 and today's date as year modulo 100, month
        // counted from 1, and day.
        assertArrayEquals(new byte[]{'A', 'T', 0x71, 3, (byte) (today.get(Calendar.YEAR) % 100),
                (byte) (today.get(Calendar.MONTH) + 1), (byte) today.get(Calendar.DAY_OF_MONTH)}, gauge.written());
    }

    @Test
    public void leakWarning() {
        // The two frames together give one warning; the reassembly test shows a payload of 1 alone
        // giving code 0.
        gauge.send(11, 0);
        gauge.send(11, 1);
        assertEquals(Arrays.asList("onWarning:0"), events);
    }

    @Test
    public void firmwareUpgradeSendsEachPacketOnTheGaugesReply() throws Exception {
        File bin = File.createTempFile("firmware", ".bin");
        byte[] image = new byte[40];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i + 1);
        }
        Files.write(bin.toPath(), image);
        sdk.upgradeFirmware(bin.getPath(), events);
        // The upgrade opens with 0xAA and sends data only after the gauge replies 0xAA.
        assertArrayEquals(new byte[]{'A', 'T', (byte) 0xAA, 0}, gauge.written());
        gauge.send(0xAA);
        byte[] packet = gauge.written();
        assertEquals(4 + 2 + 2 + 1 + 32 + 1, packet.length);
        // 40 bytes make 2 packets of 32. Length 38 covers count 0,2, index 0,1, size 32, the data
        // and one checksum byte, so the packet is 4 + 38 = 42 bytes.
        assertArrayEquals(new byte[]{'A', 'T', (byte) 0xAC, 38, 0, 2, 0, 1, 32, 1}, Arrays.copyOf(packet, 10));
        // The checksum is the data's byte sum: 1 + … + 32 = 528, cut to one byte.
        assertEquals((byte) (32 * 33 / 2), packet[packet.length - 1]);
        // A second upgrade while one runs is refused, and the first one goes on.
        sdk.upgradeFirmware(bin.getPath(), events);
        gauge.send(0xAC);
        byte[] last = gauge.written();
        // The last packet still declares size 32, with index 2, and starts at image byte 33.
        assertArrayEquals(new byte[]{0, 2, 0, 2, 32, 33}, Arrays.copyOfRange(last, 4, 10));
        // 8 bytes are left for the last packet, and the rest of it is zero.
        assertArrayEquals(new byte[32 - 8], Arrays.copyOfRange(last, 9 + 8, 9 + 32));
        assertEquals((byte) (33 + 34 + 35 + 36 + 37 + 38 + 39 + 40), last[last.length - 1]);
        gauge.send(0xAC);
        // After the last packet's reply the SDK sends 0xAB, and the gauge's 0xAB answer ends the
        // upgrade with onSucceed.
        assertArrayEquals(new byte[]{'A', 'T', (byte) 0xAB, 0}, gauge.written());
        gauge.send(0xAB);
        assertEquals(Arrays.asList("onProgress:50", "onError:正在升级固件中", "onProgress:100", "onSucceed"), events);
    }

    @Test
    public void firmwareUpgradeTimesOutAndRefuses() throws Exception {
        File bin = File.createTempFile("firmware", ".bin");
        // An empty .bin is not refused; with no reply from the gauge, the 10 s wait ends in the
        // timeout error.
        sdk.upgradeFirmware(bin.getPath(), events);
        Gauge.idle(10000);
        sdk.upgradeFirmware(bin.getPath() + ".missing", events);
        sdk.upgradeFirmware(File.createTempFile("firmware", ".hex").getPath(), events);
        sdk.disconnectDevice();
        sdk.upgradeFirmware(bin.getPath(), events);
        assertEquals(Arrays.asList("onError:更新固件超时", "onError:固件文件不存在", "onError:固件格式不正确",
                "onError:设备未连接"), events);
    }
}
