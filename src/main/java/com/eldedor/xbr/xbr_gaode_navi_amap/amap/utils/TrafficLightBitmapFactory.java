/*
 * Draws a small traffic-light icon into a new square ARGB bitmap, sized at 20 dp on each side.
 * create scales every coordinate by the display density, then paints a drop shadow, a light
 * rounded body, a dark inset panel and three lamps, in that order. Each lamp goes through
 * drawLight. Later draws cover earlier ones, so the order fixes the final look. No state is kept,
 * and each call allocates a fresh bitmap.
 */
package com.eldedor.xbr.xbr_gaode_navi_amap.amap.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public final class TrafficLightBitmapFactory {
    private TrafficLightBitmapFactory() {
    }

    public static Bitmap create(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // With density 2.75 this gives round(55) = 55 px; max keeps the size at least 1 px so
        // createBitmap never receives zero.
        int size = Math.max(1, Math.round(20f * density));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        float left = 1.0f * density;
        float top = 5.4f * density;
        float right = 19.0f * density;
        float bottom = 14.6f * density;
        float radius = 4.6f * density;

        Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadow.setColor(0x26000000);
        // Uses the body's rectangle moved 0.8 dp down in translucent black, so the shadow shows
        // only below the body.
        canvas.drawRoundRect(new RectF(left, top + 0.8f * density, right, bottom + 0.8f * density), radius, radius, shadow);

        Paint body = new Paint(Paint.ANTI_ALIAS_FLAG);
        body.setColor(0xfff7f7f7);
        canvas.drawRoundRect(new RectF(left, top, right, bottom), radius, radius, body);

        float stroke = 1.1f * density;
        Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        border.setColor(0xff4b5156);
        // The Paint keeps its default fill style, so this fills a dark rectangle inset by stroke
        // on every side. The light body then stays visible only as a rim about 1.1 dp wide.
        canvas.drawRoundRect(new RectF(left + stroke, top + stroke, right - stroke, bottom - stroke),
                radius, radius, border);

        // centerY is 10 dp. The lamps sit 4.8 dp apart, at 5.2, 10 and 14.8 dp, and with radius
        // 2.35 they span about 2.85 to 17.15 dp, inside the body.
        float centerY = (top + bottom) / 2.0f;
        float lightRadius = 2.35f * density;
        drawLight(canvas, 5.2f * density, centerY, lightRadius, 0xffff3b30);
        drawLight(canvas, 10.0f * density, centerY, lightRadius, 0xffffb000);
        drawLight(canvas, 14.8f * density, centerY, lightRadius, 0xff34c759);

        return bitmap;
    }

    /**
     * Paints a white disc, then the colour disc at 0.72 of the radius, which leaves a white ring
     * 0.28 r thick. Last comes a small translucent white dot, offset up and left by 0.22 r, as a
     * highlight.
     */
    private static void drawLight(Canvas canvas, float cx, float cy, float radius, int color) {
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setColor(0xffffffff);
        canvas.drawCircle(cx, cy, radius, ring);

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(color);
        canvas.drawCircle(cx, cy, radius * 0.72f, fill);

        Paint highlight = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlight.setColor(0x66ffffff);
        canvas.drawCircle(cx - radius * 0.22f, cy - radius * 0.22f, radius * 0.18f, highlight);
    }
}
