/*
 * Checks that settings and test-start commands are validated, stored and written as frames. setUp
 * connects a new Gauge and idles 20 ms so the factory-date query is already out. Failed checks
 * report through onSendFailed with a message naming the limit that was broken.
 */
package com.smart.pressure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.smart.pressure.config.Group;
import com.smart.pressure.model.NormalSetting;
import com.smart.pressure.model.SmartSettingBlue;
import com.smart.pressure.model.SmartSettingRed;
import com.smart.pressure.model.SmartSettingYellow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Settings and test commands sent to the gauge, and the limits they are checked against.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Gauge gauge;
    private final Gauge.Events events = new Gauge.Events();
    private PressureSDK sdk;

    @Before
    public void setUp() throws Exception {
        gauge = new Gauge();
        sdk = PressureSDK.getInstance();
        gauge.connect(sdk);
        Gauge.idle(20);
    }

    @After
    public void tearDown() {
        Gauge.release();
    }

    @Test
    public void normalSettingIsStoredAndSent() {
        NormalSetting setting = sdk.getNormalSetting();
        assertEquals(30, setting.getT1());
        setting.setK1(15);
        sdk.setNormalSetting(setting, events);
        Gauge.idle(0);
        // Command 0x10 with length 6, then the six setting bytes, K1 first and now 15.
        assertArrayEquals(new byte[]{'A', 'T', 0x10, 6, 15, 30, 10, 30, 12, 30}, gauge.written());
        // A successful send is also stored, so the next getNormalSetting returns it.
        assertEquals(15, sdk.getNormalSetting().getK1());
        assertEquals(Arrays.asList("onSendSucceed"), events);
    }

    @Test
    public void normalSettingLimitsInOrder() {
        NormalSetting setting = sdk.getNormalSetting();
        setting.setK3(17);
        setting.setT1(31);
        // K3 17 and T1 31 are both out of range but only the pressure error comes back, so
        // pressure is checked before time.
        sdk.setNormalSetting(setting, events);
        setting.setK3(-1);
        sdk.setNormalSetting(setting, events);
        setting.setK3(12);
        sdk.setNormalSetting(setting, events);
        setting.setT1(30);
        setting.setT2(-1);
        sdk.setNormalSetting(setting, events);
        assertEquals(Arrays.asList("onSendFailed:最大试压压力16kg", "onSendFailed:最小试压压力0kg",
                "onSendFailed:最长试压时间30min", "onSendFailed:最短试压时间0min"), events);
        // Refused settings are not stored: K1 is still the default 8.
        assertEquals(8, sdk.getNormalSetting().getK1());
    }

    @Test
    public void pressureLimitIsRaisedByTheFactoryDateAndSettingsRefusedWhileTesting() {
        // The factory date raises the limit, so K1 20 passes the pressure check.
        gauge.send(10, 24, 5, 1);
        NormalSetting setting = sdk.getNormalSetting();
        setting.setK1(20);
        sdk.setNormalSetting(setting, events);
        Gauge.idle(0);
        // A live reading with the testing status, after which both setting calls are refused.
        gauge.send(1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 10, 0, 0, 0);
        sdk.setNormalSetting(setting, events);
        sdk.setSmartSetting(new SmartSettingRed(), events);
        assertEquals(Arrays.asList("onSendSucceed", "onSendFailed:工作中请勿修改设置", "onSendFailed:工作中请勿修改设置"),
                events);
    }

    @Test
    public void smartSettingIsStoredByColourAndSentWithItsGroup() {
        SmartSettingYellow yellow = sdk.getSmartSettingYellow();
        yellow.setK1(14);
        sdk.setSmartSetting(yellow, events);
        // Command 0x20 with length 21: group 3 for yellow, then the colour's 20 setting bytes, K1
        // first and now 14.
        assertArrayEquals(new byte[]{'A', 'T', 0x20, 21, 3, 14, 5, 10, 0, 15, 10, 1, 0, 10, 0, 0, 10, 0, 0, 10, 0},
                gauge.written());
        assertEquals(14, sdk.getSmartSettingYellow().getK1());
        // Each colour is stored separately, so red and blue keep their defaults 8 and 10.
        assertEquals(8, sdk.getSmartSettingRed().getK1());
        assertEquals(10, sdk.getSmartSettingBlue().getK1());
        sdk.setSmartSetting(sdk.getSmartSettingRed(), null);
        // Red goes as group 1, and a null callback is accepted.
        assertEquals(1, gauge.written()[4]);
    }

    @Test
    public void smartSettingLimits() {
        sdk.setSmartSetting(null, events);
        SmartSettingBlue blue = sdk.getSmartSettingBlue();
        blue.setK1(17);
        sdk.setSmartSetting(blue, events);
        blue.setK1(10);
        blue.setT2(91);
        sdk.setSmartSetting(blue, events);
        blue.setT2(15);
        // D1 21 is refused against the 2.0 kg maximum, so drop values count tenths of a kg; D2 0
        // then falls below the 0.1 kg minimum.
        blue.setD1(21);
        sdk.setSmartSetting(blue, events);
        blue.setD1(10);
        blue.setD2(0);
        sdk.setSmartSetting(blue, events);
        assertEquals(Arrays.asList("onSendFailed:参数不能为空", "onSendFailed:最大试压压力16kg",
                "onSendFailed:最长试压时间90min", "onSendFailed:最大压降2.0kg", "onSendFailed:最小压降0.1kg"), events);
    }

    @Test
    public void testCommands() {
        sdk.startNormalTest(Group.GROUP1, events);
        // Start command 48 with length 2, then the test kind (1 normal, 2 smart), then the group.
        assertArrayEquals(new byte[]{'A', 'T', 48, 2, 1, 1}, gauge.written());
        sdk.startSmartTest(Group.GROUP3, events);
        assertArrayEquals(new byte[]{'A', 'T', 48, 2, 2, 3}, gauge.written());
        sdk.clearData(events);
        assertArrayEquals(new byte[]{'A', 'T', 0x40, 0}, gauge.written());
        sdk.startNormalTest(null, events);
        sdk.disconnectDevice();
        sdk.clearData(events);
        Gauge.idle(0);
        // Failures are reported at once, while the three successes arrive only when the looper
        // runs, so they come last.
        assertEquals(Arrays.asList("onSendFailed:请选择测试组", "onSendFailed:设备未连接", "onSendSucceed",
                "onSendSucceed", "onSendSucceed"), events);
    }
}
