package com.example.flutter_vitasync_protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravovel.agiapp.agi_app.DartSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FlutterVitasyncProtocolPluginTest {
    private DartSide dart;

    @Before
    public void launch() {
        dart = DartSide.launch(null);
    }

    private DartSide.Reply call(String method, Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return dart.call("flutter_vitasync_protocol", method, args);
    }

    @Test
    public void getPlatformVersion() {
        assertTrue(((String) call("getPlatformVersion").value).startsWith("Android "));
    }

    @Test
    public void encodeListOfIntsKeepsLowBytes() {
        DartSide.Reply reply = call("encode", "tag1", 1, "tag2", 2, "value", Arrays.asList(104, 255, 300));
        assertArrayEquals(new byte[] {1, 2, 0, 0, 0, 3, 104, -1, 44}, (byte[]) reply.value);
    }

    @Test
    public void decodeInvertsEncode() {
        byte[] frame = (byte[]) call("encode", "tag1", 200, "tag2", 7, "value", new byte[] {9, 8, 7}).value;
        Map<?, ?> decoded = (Map<?, ?>) call("decode", "input", frame).value;
        assertEquals(200, decoded.get("tag1"));
        assertEquals(7, decoded.get("tag2"));
        assertArrayEquals(new byte[] {9, 8, 7}, (byte[]) decoded.get("value"));
    }

    @Test
    public void truncatedFrameFailsToDecode() {
        assertEquals("DECODE_FAILED", call("decode", "input", new byte[] {1, 2, 0, 0, 0, 3, 9, 8}).code);
        assertEquals("DECODE_FAILED", call("decode", "input", new byte[] {1, 2, 0}).code);
    }

    @Test
    public void tagThatDoesNotFitAByteFailsToEncode() {
        assertEquals("ENCODE_FAILED", call("encode", "tag1", 256, "tag2", 0, "value", new byte[0]).code);
    }

    @Test
    public void unsupportedValueType() {
        assertEquals("INVALID_VALUE", call("encode", "tag1", 1, "tag2", 2, "value", "text").code);
    }

    @Test
    public void missingInput() {
        assertEquals("INVALID_INPUT", call("decode").code);
    }
}
