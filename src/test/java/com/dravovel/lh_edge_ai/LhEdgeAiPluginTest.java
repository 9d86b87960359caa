package com.dravovel.lh_edge_ai;

import android.graphics.Bitmap;

import com.dravovel.agiapp.agi_app.DartSide;
import com.dravovel.lh_edge_ai.segmentation.YoloSegHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The lh_edge_ai channel's jobs, sent as the Dart side sends them, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LhEdgeAiPluginTest {
    private static final String CH = "lh_edge_ai";
    // Colours the test model (src/test/resources/lh_edge_ai/make_seg_model.py) maps to classes.
    private static final int GROUND = 0xffffff00;
    private static final int STAIRS = 0xff0000ff;
    private static final int DOOR = 0xffff0000;

    private final DartSide dart = DartSide.launch(null);

    @Test
    public void getPlatformVersion() {
        assertEquals("Android 15", dart.call(CH, "getPlatformVersion", null).value);
    }

    @Test
    public void recognizeTextOcrReadsPrintedText() throws Exception {
        BufferedImage image = new BufferedImage(640, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 640, 100);
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font("DejaVu Sans", Font.PLAIN, 40));
        g.drawString("Hello Glasses 2025", 20, 65);
        File file = File.createTempFile("ocr", ".png");
        ImageIO.write(image, "png", file);

        DartSide.Reply reply = dart.call(CH, "recognizeTextOCR", Map.of("imagePath", file.getPath()));
        assertEquals("Hello Glasses 2025", reply.value);
    }

    @Test
    public void missingImageAnswersNullAndTheAppGoesOn() {
        DartSide.Reply missing = dart.call(CH, "recognizeTextOCR", Map.of("imagePath", "no-such-file.png"));
        assertEquals("success", missing.kind);
        assertNull(missing.value);
        assertEquals("Android 15", dart.call(CH, "getPlatformVersion", null).value);
    }

    @Test
    public void compareOpticalFlowTellsSimilarFromShifted() {
        Random random = new Random(7);
        int[] texture = new int[60 * 40];
        Arrays.setAll(texture, i -> random.nextInt() | 0xff000000);
        byte[] frame = blocks(texture, 0);
        Map<String, Object> same = flowArgs(frame, frame.clone());
        Map<String, Object> shifted = flowArgs(frame, blocks(texture, 8));

        Map<?, ?> similar = (Map<?, ?>) dart.call(CH, "compareOpticalFlow", same).value;
        Map<?, ?> moved = (Map<?, ?>) dart.call(CH, "compareOpticalFlow", shifted).value;
        assertEquals(true, similar.get("isSimilar"));
        assertEquals(0.0, (Double) ((Map<?, ?>) similar.get("metrics")).get("median_flow"), 0.5);
        assertEquals(false, moved.get("isSimilar"));
        // 8 px at 320 wide is 12.5 px in the 500-wide image the flow is measured on.
        assertEquals(12.5, (Double) ((Map<?, ?>) moved.get("metrics")).get("median_flow"), 1.0);
    }

    @Test
    public void initSegmentationFailsOnABadPath() {
        DartSide.Reply reply = dart.call(CH, "initSegmentation", Map.of("modelPath", "/no/such/model.onnx"));
        assertEquals("MODEL_INIT_FAILED", reply.code);
    }

    @Test
    public void runSegmentationOnRgba() {
        init();
        int[] pixels = new int[448 * 200];
        Arrays.setAll(pixels, i -> i % 448 < 224 ? GROUND : DOOR);
        Map<?, ?> result = segment(pixels, 448, 200);

        assertEquals(Arrays.asList(1, 7), result.get("classes"));
        assertEquals(448 * 200, result.get("maskPixelCount"));
        byte[] mask = (byte[]) result.get("mask");
        assertArrayEquals(new byte[] {(byte) 255, (byte) 255, 0, (byte) 128}, Arrays.copyOfRange(mask, 0, 4));
        assertArrayEquals(new byte[] {(byte) 255, 0, 0, (byte) 128}, Arrays.copyOfRange(mask, 447 * 4, 448 * 4));
    }

    @Test
    public void runSegmentationOnAnEncodedImage() throws Exception {
        init();
        BufferedImage image = new BufferedImage(448, 200, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 448; x++) {
                image.setRGB(x, y, y < 100 ? STAIRS : GROUND);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);

        Map<?, ?> result = (Map<?, ?>) dart.call(CH, "runSegmentation", Map.of("imageBytes", png.toByteArray())).value;
        assertEquals(Arrays.asList(1, 2), result.get("classes"));
        assertEquals(448, result.get("width"));
        assertEquals(448 * 200 * 4, ((byte[]) result.get("mask")).length);
    }

    @Test
    public void setExecutionProviderReloadsTheModel() {
        assertEquals(false, dart.call(CH, "setExecutionProvider", Map.of("provider", "CPU")).value);
        init();
        assertEquals(true, dart.call(CH, "setExecutionProvider", Map.of("provider", "CPU")).value);
        assertEquals("CPU", dart.call(CH, "getExecutionProvider", null).value);
    }

    @Test
    public void disposeSegmentationEndsTheSession() {
        init();
        assertEquals(true, dart.call(CH, "disposeSegmentation", null).value);
        int[] pixels = new int[16];
        assertEquals("INFERENCE_ERROR", dart.call(CH, "runSegmentation", rgbaArgs(pixels, 4, 4)).code);
    }

    @Test
    public void letterboxRoundsHalfToEvenAndPutsTheOddPaddingRowBelow() throws Exception {
        // 593 * 0.5 = 296.5 rounds to 296; 448x297 leaves 151 rows of padding: 75 above, 76 below.
        assertEquals("padLeft=0, padTop=76, resizedWidth=448, resizedHeight=296", letterbox(896, 593, null));
        int[] rows = new int[448];
        assertEquals("padLeft=0, padTop=75, resizedWidth=448, resizedHeight=297", letterbox(448, 297, rows));
        assertArrayEquals(new int[] {0xff727272, GROUND, GROUND, 0xff727272}, new int[] {rows[74], rows[75], rows[371], rows[372]});
    }

    @Test
    public void classesBelowTheirThresholdFallBackToGroundOrBackground() {
        init();
        // Halfway between two class colours the winner scores about 0.5: stairs (0.90) fall back
        // to ground, a door (0.98) to background.
        int[] pixels = new int[448 * 100];
        Arrays.setAll(pixels, i -> i % 448 < 224 ? 0xff4000ff : 0xffff0040);
        Map<?, ?> result = segment(pixels, 448, 100);
        assertEquals(List.of(1), result.get("classes"));
        assertEquals(224 * 100, result.get("maskPixelCount"));
    }

    @Test
    public void smallStairComponentsBecomeGround() {
        init();
        int[] pixels = new int[448 * 200];
        Arrays.fill(pixels, GROUND);
        square(pixels, 20, 40); // 1600 px, under 4800
        square(pixels, 200, 80); // 6400 px
        Map<?, ?> result = segment(pixels, 448, 200);
        assertEquals(Arrays.asList(1, 2), result.get("classes"));
        byte[] mask = (byte[]) result.get("mask");
        int stairs = 0;
        for (int i = 0; i < mask.length; i += 4) {
            stairs += mask[i] == 0 && mask[i + 2] == (byte) 255 ? 1 : 0;
        }
        assertEquals(80 * 80, stairs);
    }

    private void init() {
        String model = new File("src/test/resources/lh_edge_ai/seg_colors.onnx").getAbsolutePath();
        Map<String, Object> args = Map.of("modelPath", model, "provider", "CPU");
        assertEquals(true, dart.call(CH, "initSegmentation", args).value);
    }

    /** YoloSegHandler's letterbox of a ground-coloured image: its numbers, and column 0 into rows. */
    private static String letterbox(int width, int height, int[] rows) throws Exception {
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, GROUND);
        Method letterbox = YoloSegHandler.class.getDeclaredMethod("letterbox", Bitmap.class, int.class);
        letterbox.setAccessible(true);
        Object result = letterbox.invoke(new YoloSegHandler(), Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), 448);
        if (rows != null) {
            Method bitmap = result.getClass().getMethod("getBitmap");
            bitmap.setAccessible(true);
            ((Bitmap) bitmap.invoke(result)).getPixels(rows, 0, 1, 0, 0, 1, 448);
        }
        String text = result.toString();
        return text.substring(text.indexOf("padLeft"), text.length() - 1);
    }

    private Map<?, ?> segment(int[] argb, int width, int height) {
        return (Map<?, ?>) dart.call(CH, "runSegmentation", rgbaArgs(argb, width, height)).value;
    }

    private static Map<String, Object> rgbaArgs(int[] argb, int width, int height) {
        Map<String, Object> args = new HashMap<>();
        args.put("imageBytes", rgba(argb));
        args.put("imageWidth", width);
        args.put("imageHeight", height);
        return args;
    }

    private static void square(int[] pixels, int left, int side) {
        for (int y = 50; y < 50 + side; y++) {
            Arrays.fill(pixels, y * 448 + left, y * 448 + left + side, STAIRS);
        }
    }

    /** A 320x240 RGBA frame of 8 px blocks from texture (60x40 blocks), starting shift px in. */
    private static byte[] blocks(int[] texture, int shift) {
        int[] argb = new int[320 * 240];
        Arrays.setAll(argb, i -> texture[(i / 320 / 8) * 60 + (i % 320 + shift) / 8]);
        return rgba(argb);
    }

    private static Map<String, Object> flowArgs(byte[] img1, byte[] img2) {
        return Map.of("img1Bytes", img1, "img2Bytes", img2, "width", 320, "height", 240, "threshold", 10.0);
    }

    private static byte[] rgba(int[] argb) {
        byte[] bytes = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            bytes[i * 4] = (byte) (argb[i] >> 16);
            bytes[i * 4 + 1] = (byte) (argb[i] >> 8);
            bytes[i * 4 + 2] = (byte) argb[i];
            bytes[i * 4 + 3] = (byte) (argb[i] >>> 24);
        }
        return bytes;
    }
}
