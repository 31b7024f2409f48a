/*
 * Robolectric tests of the spoken output. One test connects a Gauge to the PressureSDK singleton,
 * feeds it a reading with send, and compares the clip names gathered in gauge.clips after each
 * report. The other drives VoiceUtils directly through play, queue, pause, resume, stop and end.
 * Gauge.idle is called with a time in milliseconds between steps so that clips, each 100 ms long,
 * can finish. tearDown calls Gauge.release and restores the default locale, so each test starts
 * from the same state.
 */
package com.smart.pressure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.smart.pressure.util.VoiceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Locale;

/**
 * The spoken reports and the player behind them; each clip lasts 100 ms here.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    private Gauge gauge;
    /**
     * Captured when the test instance is built, before any test switches to GERMANY, so tearDown
     * can put it back and the German locale does not leak into later tests.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        gauge = new Gauge();
    }

    @After
    public void tearDown() {
        Gauge.release();
        Locale.setDefault(locale);
    }

    @Test
    public void reportsSpeakTheLastReadingTheGroupAndTheResult() {
        // A comma separates decimals here, and the numbers are still spoken.
        Locale.setDefault(Locale.GERMANY);
        PressureSDK sdk = PressureSDK.getInstance();
        gauge.connect(sdk);
        // 3rd run, now 20.00 kg from 25.50 kg, 2:30 of 10:00 gone
        gauge.send(1, 1, 1, 1, 3, 0x07, 0xD0, 0x09, 0xF6, 0, 0, 10, 0, 2, 30);
        Gauge.idle(1000);
        // Clearing after the idle leaves only the clips that playDataVoice adds for the comparison
        // below.
        gauge.clips.clear();
        sdk.playDataVoice();
        // The expected report has 19 clips; at 100 ms each it needs 1.9 s, so 3000 ms lets the
        // whole report finish.
        Gauge.idle(3000);
        // Per this list, the start pressure of 25.5 kg is spoken as "20", "5", "dot", "5", and the
        // current 20 kg as a single "20" clip. The drop of 25.5 − 20 = 5.5 kg is spoken again as
        // "5", "dot", "5".
        assertEquals(Arrays.asList("第.mp3", "3.mp3", "次起始压力为.mp3", "20.mp3", "5.mp3", "dot.mp3", "5.mp3",
                "公斤.mp3", "已保压.mp3", "7.mp3", "分钟.mp3", "现在管道压力.mp3", "20.mp3", "公斤.mp3",
                "压降.mp3", "5.mp3", "dot.mp3", "5.mp3", "公斤.mp3"), gauge.clips);
        gauge.clips.clear();
        // The expected list below shows group 16 spoken as a "10" clip then a "6" clip, before the
        // mode clip.
        sdk.playGroupVoice(16);
        Gauge.idle(1000);
        sdk.playResultVoice(false);
        // The failed-result clip still appears in the list below, so a clip that has begun before
        // stopVoice is recorded.
        sdk.stopVoice();
        Gauge.idle(1000);
        assertEquals(Arrays.asList("已选择.mp3", "10.mp3", "6.mp3", "公斤模式.mp3", "测试异常.mp3"), gauge.clips);
    }

    @Test
    public void playerPlaysInOrderQueuesPausesStopsAndEnds() {
        VoiceUtils voice = VoiceUtils.getVoiceUtils(RuntimeEnvironment.getApplication());
        voice.playVoice("1.mp3");
        voice.continuePlay("2.mp3");
        assertTrue(voice.isVoicePlaying());
        // 1000 ms covers both 100 ms clips, so by then 2, queued behind 1 by continuePlay, has
        // also played and nothing is playing.
        Gauge.idle(1000);
        assertFalse(voice.isVoicePlaying());
        voice.playVoice(Arrays.asList("3.mp3", "4.mp3"));
        // Pausing at once and resuming a second later still gives both 3 and 4, so a pause keeps
        // the rest of the list.
        voice.pauseVoice();
        Gauge.idle(1000);
        voice.resumeVoice();
        Gauge.idle(1000);
        voice.playVoice(Arrays.asList("5.mp3", "6.mp3"));
        // Stop drops what is left: 5 is recorded because it had started, and resuming after a stop
        // does not bring 6 back.
        voice.stopVoice();
        voice.resumeVoice();
        Gauge.idle(1000);
        voice.playVoice(Arrays.asList("7.mp3", "8.mp3"));
        // end likewise drops 8, yet the player still plays 9 afterwards, as the expected list
        // shows.
        voice.end();
        Gauge.idle(1000);
        voice.playVoice("9.mp3");
        assertEquals(Arrays.asList("1.mp3", "2.mp3", "3.mp3", "4.mp3", "5.mp3", "7.mp3", "9.mp3"), gauge.clips);
    }
}
