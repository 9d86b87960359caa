package com.dravovel.agiapp.agi_app;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import io.flutter.plugin.common.MethodCall;

import static com.dravovel.agiapp.agi_app.DartSide.args;
import static org.junit.Assert.assertEquals;

/** The speech and prompt-tone bridges and the lhbase plugin, as MainActivity sets them up. */
@RunWith(RobolectricTestRunner.class)
public class BridgesTest {
    private static final String TTS = "agi_navigation_tts";
    private DartSide dart;

    @Before
    public void launch() {
        dart = DartSide.launch(null);
    }

    @Test
    public void navigationSpeechRunsThroughTheEngine() {
        assertEquals("NOT_READY", dart.call(TTS, "speak", args("id", 1, "text", "左转")).code);
        assertEquals(true, dart.call(TTS, "init", args("language", "zh-CN", "speed", 2.0)).value);
        assertEquals(true, dart.call(TTS, "speak", args("id", 7, "text", "前方路口左转")).value);
        dart.idle(50);
        List<MethodCall> calls = dart.nativeCalls();
        assertEquals("onStart", calls.get(0).method);
        assertEquals("onComplete", calls.get(1).method);
        assertEquals(7L, calls.get(1).<Long>argument("id").longValue());
        assertEquals(true, dart.call(TTS, "setNavigationMuted", args("muted", true)).value);
        assertEquals(false, dart.call(TTS, "speak", args("id", 8, "text", "静音")).value);
        assertEquals(true, dart.call(TTS, "speak", args("id", 9, "text", "强制", "force", true)).value);
        assertEquals(true, dart.call(TTS, "stop", null).value);
        assertEquals(true, dart.call(TTS, "dispose", null).value);
        assertEquals("notImplemented", dart.call(TTS, "speak", args("id", 10, "text", "x")).kind);
    }

    @Test
    public void promptTonesPlayOnceLoaded() {
        assertEquals(true, dart.call("agi_prompt_tone", "play", args("name", "begin")).value);
        assertEquals(true, dart.call("agi_prompt_tone", "play", args("name", "end", "waitSco", false)).value);
        assertEquals(false, dart.call("agi_prompt_tone", "play", args("name", "other")).value);
        assertEquals(true, dart.call("agi_prompt_tone", "prepareSco", null).value);
        assertEquals(true, dart.call("agi_prompt_tone", "releaseSco", null).value);
    }

    @Test
    public void lhbaseAnswersVersionAndAnnouncements() {
        assertEquals("Android 15", dart.call("lhbase", "getPlatformVersion", null).value);
        assertEquals("success", dart.call("lhbase", "announce", "你好").kind);
        assertEquals("INVALID_ARG", dart.call("lhbase", "announce", 3).code);
    }
}
