package com.dravovel.lh_edge_ai;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * The host's graphics: a bitmap drawn through a matrix (rotation, mirroring, scaling) gets the
 * transformed pixels, as on a device; Robolectric's legacy graphics leave it without pixels.
 */
@Implements(Bitmap.class)
public class DeviceBitmap extends ShadowLegacyBitmap {
    @Implementation
    protected static Bitmap createBitmap(Bitmap src, int x, int y, int width, int height, Matrix matrix, boolean filter) {
        RectF bounds = new RectF(0, 0, width, height);
        matrix.mapRect(bounds);
        int w = Math.round(bounds.width());
        int h = Math.round(bounds.height());
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        int[] pixels = new int[w * h];
        float[] point = new float[2];
        for (int i = 0; i < pixels.length; i++) {
            point[0] = bounds.left + i % w + 0.5f;
            point[1] = bounds.top + i / w + 0.5f;
            inverse.mapPoints(point);
            int sx = Math.min(width - 1, Math.max(0, (int) Math.floor(point[0])));
            int sy = Math.min(height - 1, Math.max(0, (int) Math.floor(point[1])));
            pixels[i] = src.getPixel(x + sx, y + sy);
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
