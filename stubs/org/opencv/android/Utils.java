// Stand-in for OpenCV's Android helpers (org.opencv.android.Utils): converts between Android
// bitmaps and the served OpenCV's Mats (RGBA, 8 bits a channel).
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/** Bitmap <-> Mat copies through the bitmap's ARGB pixels. */
public class Utils {

    /** Fills mat with the bitmap as CV_8UC4 RGBA; premultiplied colours unless unPremultiplyAlpha. */
    public static void bitmapToMat(Bitmap bmp, Mat mat, boolean unPremultiplyAlpha) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] argb = new int[width * height];
        bmp.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            int a = argb[i] >>> 24;
            int scale = unPremultiplyAlpha ? 255 : a;
            rgba[i * 4] = (byte) (((argb[i] >> 16) & 0xff) * scale / 255);
            rgba[i * 4 + 1] = (byte) (((argb[i] >> 8) & 0xff) * scale / 255);
            rgba[i * 4 + 2] = (byte) ((argb[i] & 0xff) * scale / 255);
            rgba[i * 4 + 3] = (byte) a;
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /** Writes a CV_8UC4 RGBA mat of the bitmap's size into the bitmap. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int width = mat.cols();
        int height = mat.rows();
        byte[] rgba = new byte[width * height * 4];
        mat.get(0, 0, rgba);
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = (rgba[i * 4 + 3] & 0xff) << 24 | (rgba[i * 4] & 0xff) << 16
                    | (rgba[i * 4 + 1] & 0xff) << 8 | (rgba[i * 4 + 2] & 0xff);
        }
        bmp.setPixels(argb, 0, width, 0, 0, width, height);
    }
}
