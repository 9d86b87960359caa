/*
 * Draws a 136dp-square arrival compass bitmap: a ring split into four arcs, direction labels, a
 * shadowed white center disc with a blue halo, a red arc showing the turn from the map bearing to
 * the target bearing, and a blue chevron with a green dot turned by the map bearing. create is the
 * entry point. It derives every radius from screen density and calls the private helpers in a
 * fixed back-to-front order, because each draw covers what is already on the shared Canvas. The
 * helpers keep no state between calls and build their own Paint objects.
 */
package com.eldedor.xbr.xbr_gaode_navi_amap.amap.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

/**
 * 抵达目的地罗盘：分段圆环 + 东南西北 + 蓝色三角 + 红色朝向弧 + 白色圆底红字「北」+ 朝向绿点。
 */
public final class ArrivalCompassBitmapFactory {

    /** 红色朝向弧 */
    private static final int COLOR_ARC = 0xFFFF5A5A;
    /** 蓝箭头主色 */
    private static final int COLOR_ARROW = 0xFF0091FF;
    /** 朝向绿点 */
    private static final int COLOR_GREEN_DOT = 0xFF34C759;
    /** 「北」文字红色 */
    private static final int COLOR_NORTH_BADGE = 0xFFFF4B4B;
    /** 每段弧两端镂空半角（度）：出现四段间隔 */
    private static final float RING_GAP_HALF_DEG = 18f;
    /** 东/南/西 标签相对圆环半径的径向内收（dp） */
    private static final float LABEL_RADIUS_INSET_DP = 5f;
    /** 北 标签相对圆环半径的径向内收（dp），比其他标签更靠外 */
    private static final float NORTH_LABEL_INSET_DP = 2.5f;
    /** 北 白色圆底半径（dp） */
    private static final float NORTH_BADGE_RADIUS_DP = 12.5f;

    /**
     * Every member is static, so the class is never instantiated.
     */
    private ArrivalCompassBitmapFactory() {
    }

    /**
     * Both bearings are in degrees, clockwise, with 0 meaning the top of the bitmap. Each call
     * allocates and returns a new bitmap.
     */
    public static Bitmap create(Context context, float mapBearing, float bearingToTargetOnMap) {
        float density = context.getResources().getDisplayMetrics().density;
        // Truncated to whole pixels: density 2 gives 272 px, density 2.75 gives 374 px.
        int size = (int) (136f * density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float cx = size / 2f;
        float cy = size / 2f;
        float ringRadius = 48.5f * density;
        float puckRadius = 25.5f * density;
        float arcStroke = 1.1f * density;
        float centerDotPx = 2.1f * density;
        float markerGap = 3.8f * density;
        // At density 1 this is 25.5 - 3.8 - 2.1 = 19.6, so the dot's outer edge sits 21.7dp from
        // center, inside the 25.5dp disc.
        float markerRadius = puckRadius - markerGap - centerDotPx;
        // Half the stroke is subtracted so the red stroke's outer edge also lands at puckRadius -
        // markerGap (21.15 + 0.55 = 21.7 at density 1), the same circle as the dot's outer edge.
        float arcRadius = (puckRadius - markerGap) - arcStroke / 2f;

        // 1) 外圈：分段弧，间隙镂空
        drawOuterRingWithGaps(canvas, cx, cy, ringRadius, density);
        // 2) 北东南西（画在中心白圆之前）
        drawCompassLabels(canvas, cx, cy, ringRadius, density);
        // 3) 中心白圆：阴影、蓝色光晕、本体
        drawPuckShadow(canvas, cx, cy, puckRadius, density);
        // The halo follows the shadow and precedes the disc, so the opaque disc hides the 0.5dp of
        // halo that is clipped in under its edge.
        drawWhiteCircleBlueGlow(canvas, cx, cy, puckRadius, density);
        drawCenterPuck(canvas, cx, cy, puckRadius, density);
        // 4) 红色朝向弧
        float diff = normalizeAngleDiff(bearingToTargetOnMap - mapBearing);
        // Differences of 2° or less either way draw no arc. A NaN bearing also fails this test,
        // because normalizeAngleDiff returns NaN unchanged.
        if (Math.abs(diff) > 2f) {
            Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
            arc.setColor(COLOR_ARC);
            arc.setStyle(Paint.Style.STROKE);
            arc.setStrokeWidth(arcStroke);
            arc.setStrokeCap(Paint.Cap.ROUND);
            RectF arcRect = new RectF(cx - arcRadius, cy - arcRadius, cx + arcRadius, cy + arcRadius);
            // Canvas angles run clockwise from 3 o'clock, so mapBearing - 90 is where the rotated
            // green dot sits. The signed sweep runs clockwise for positive values. Example:
            // mapBearing 30 and target 350 give 320, normalized to -40, so the arc starts at -60
            // and sweeps 40° counter-clockwise.
            canvas.drawArc(arcRect, mapBearing - 90f, diff, false, arc);
        }
        canvas.save();
        // Until restore, every draw is rotated clockwise by mapBearing about the center, so the
        // chevron and dot turn together while the ring and labels stay fixed.
        canvas.rotate(mapBearing, cx, cy);
        // 5) 蓝色三角（地图朝上时指向北）
        drawBlueChevron(canvas, cx, cy, 20.5f * density, density);
        // 6) 顶部朝向绿点（无绿外泛光，仅白轮廓 + 实心绿）
        float cdy = cy - markerRadius;
        // The white ring is drawn at centerDotPx + ring/2, so its inner edge meets the green fill
        // exactly.
        float ring = 1f * density;
        Paint whiteRing = new Paint(Paint.ANTI_ALIAS_FLAG);
        whiteRing.setColor(0xFFFFFFFF);
        whiteRing.setStyle(Paint.Style.STROKE);
        whiteRing.setStrokeWidth(ring);
        canvas.drawCircle(cx, cdy, centerDotPx + ring / 2f, whiteRing);
        Paint green = new Paint(Paint.ANTI_ALIAS_FLAG);
        green.setColor(COLOR_GREEN_DOT);
        green.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cdy, centerDotPx, green);
        canvas.restore();
        return bitmap;
    }

    /**
     * 白圆外：蓝色细光缘，越外淡，避免发灰。
     */
    private static void drawWhiteCircleBlueGlow(Canvas canvas, float cx, float cy, float w, float d) {
        // The halo band runs from the disc edge w out to w + 12dp. inM sets where the strong inner
        // stops end.
        float inM = 4.2f * d;
        float extra = 12f * d;
        float rOut = w + extra;
        Path ext = new Path();
        ext.addCircle(cx, cy, rOut, Path.Direction.CW);
        Path cut = new Path();
        cut.addCircle(cx, cy, w - 0.5f * d, Path.Direction.CW);
        // Subtracting a circle 0.5dp smaller than the disc leaves an annulus, so the halo slips
        // under the disc edge without a visible seam.
        ext.op(cut, Path.Op.DIFFERENCE);
        canvas.save();
        canvas.clipPath(ext);
        // Stops are fractions of rOut. At density 1, rOut = 37.5 and r0 = 0.68, giving stops 0.68,
        // 0.719, 0.792, 0.856, 0.962 and 1. They rise only while inM (4.2) stays below extra *
        // 0.55 (6.6).
        float r0 = w / rOut;
        RadialGradient gbe = new RadialGradient(
            cx, cy, rOut,
            new int[] { 0x8A0068FF, 0x660072F2, 0x3F0089FF, 0x240091FF, 0x100091FF, 0x00000000 },
            new float[] {
                r0,
                r0 + (inM * 0.35f) / rOut,
                r0 + inM / rOut,
                r0 + (extra * 0.55f) / rOut,
                r0 + (extra * 0.88f) / rOut,
                1f
            },
            Shader.TileMode.CLAMP
        );
        Paint pgl = new Paint(Paint.ANTI_ALIAS_FLAG);
        pgl.setShader(gbe);
        pgl.setDither(true);
        // A full circle is drawn, but the clip limits the paint to the annulus.
        canvas.drawCircle(cx, cy, rOut, pgl);
        canvas.restore();
    }

    /**
     * 中心白圆下方、向下偏移的柔和阴影。
     */
    private static void drawPuckShadow(Canvas canvas, float cx, float cy, float puckRadius, float density) {
        // The shadow gradient is centered 4.5dp below the disc so it shows mainly under its lower
        // half.
        float dyd = 4.5f * density;
        Paint s1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 极淡，只拉一小点「悬空」感
        s1.setShader(
            new RadialGradient(cx, cy + dyd, puckRadius * 1.35f,
                new int[] { 0x50006EE8, 0x1C006EE8, 0x00000000 },
                new float[] { 0f, 0.6f, 1f },
                Shader.TileMode.CLAMP
            )
        );
        float bx = 1.22f * puckRadius;
        // The oval is wider than the disc (±1.22r), so its gradient, which fades to clear by 1.35r
        // from the offset center, peeks out at the sides and bottom.
        canvas.drawOval(cx - bx, cy - 0.44f * puckRadius, cx + bx, cy + 0.68f * puckRadius, s1);
        Paint s2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        s2.setColor(0x25000000);
        float bx2 = 0.78f * puckRadius;
        canvas.drawOval(cx - bx2, cy + 0.48f * puckRadius, cx + bx2, cy + 0.72f * puckRadius, s2);
    }

    private static void drawCenterPuck(Canvas canvas, float cx, float cy, float puckRadius, float density) {
        Paint pf = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The gradient center is moved 6dp left and 8dp up, and its radius reaches 1.25r, so the
        // brightest white sits upper-left and the blue tint only shows near the lower-right edge.
        Shader fill = new RadialGradient(
            cx - 6f * density, cy - 8f * density, puckRadius * 1.25f,
            new int[] { 0xFFFFFFFF, 0xFFF9FCFF, 0xFFEAF4FF },
            new float[] { 0f, 0.58f, 1f },
            Shader.TileMode.CLAMP
        );
        pf.setShader(fill);
        canvas.drawCircle(cx, cy, puckRadius, pf);
        Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
        rim.setStyle(Paint.Style.STROKE);
        rim.setStrokeWidth(0.8f * density);
        rim.setColor(0xD8FFFFFF);
        // Insetting by half the 0.8dp stroke keeps the rim inside the disc's edge.
        canvas.drawCircle(cx, cy, puckRadius - 0.4f * density, rim);
        Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeWidth(0.7f * density);
        arc.setColor(0x26005CD8);
        // Starting at 28° and sweeping 124° (to 152°, clockwise from 3 o'clock) traces a faint
        // blue line along the lower edge.
        canvas.drawArc(
            new RectF(cx - puckRadius, cy - puckRadius, cx + puckRadius, cy + puckRadius),
            28f, 124f, false, arc
        );
        // 顶部略亮，让它像抛起来的球
        Paint highlight = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlight.setColor(0x88FFFFFF);
        // The oval lies in the upper-left part of the disc (x from -0.52r to +0.22r, y from -0.72r
        // to -0.28r).
        canvas.drawOval(
            cx - 0.52f * puckRadius,
            cy - 0.72f * puckRadius,
            cx + 0.22f * puckRadius,
            cy - 0.28f * puckRadius,
            highlight
        );
    }

    /**
     * 外圈 4 段弧，段间镂空，三层描边叠加。
     */
    private static void drawOuterRingWithGaps(
        Canvas canvas,
        float cx,
        float cy,
        float ringRadius,
        float density
    ) {
        RectF ringOval = new RectF(
            cx - ringRadius,
            cy - ringRadius,
            cx + ringRadius,
            cy + ringRadius
        );
        // 四段弧的起始角，每段之间留出间隙
        float[] starts = { -72f, 18f, 108f, 198f };
        // seg = 90 - 36 = 54. The start angles are -90 + 18, 0 + 18 and so on, so each segment is
        // centered on a diagonal (-45, 45, 135, 225) and the gaps are centered on the four label
        // positions. They line up only while RING_GAP_HALF_DEG is 18.
        float seg = 90f - 2f * RING_GAP_HALF_DEG;
        // 底层：淡蓝宽描边
        Paint bodyLia = new Paint(Paint.ANTI_ALIAS_FLAG);
        bodyLia.setColor(0x260080FF);
        bodyLia.setStyle(Paint.Style.STROKE);
        bodyLia.setStrokeWidth(2.4f * density);
        bodyLia.setStrokeCap(Paint.Cap.ROUND);
        // The three passes go from widest and faintest to a thin white rim, each drawn over the
        // one before. Round caps shorten each gap a little.
        for (float s : starts) {
            canvas.drawArc(ringOval, s, seg, false, bodyLia);
        }
        // 中层：较实的蓝色描边
        Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        edge.setColor(0x5A008DFF);
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(1.15f * density);
        edge.setStrokeCap(Paint.Cap.ROUND);
        for (float s : starts) {
            canvas.drawArc(ringOval, s, seg, false, edge);
        }
        // 外缘（利于深色底露出边界）
        Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
        rim.setColor(0xEFFFFFFF);
        rim.setStyle(Paint.Style.STROKE);
        rim.setStrokeWidth(0.65f * density);
        rim.setStrokeCap(Paint.Cap.ROUND);
        for (float s : starts) {
            canvas.drawArc(ringOval, s, seg, false, rim);
        }
    }

    /** 蓝色三角箭头：细长、顶尖 */
    private static void drawBlueChevron(Canvas canvas, float cx, float cy, float scale, float density) {
        Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadow.setColor(0x330046A8);
        // A soft oval shadow just below center, drawn first so the triangle covers its upper part.
        float so = 0.46f * scale;
        canvas.drawOval(cx - so, cy + 0.14f * scale, cx + so, cy + 0.34f * scale, shadow);
        // 主三角：细长、顶尖
        Path outer = new Path();
        // Before rotation, the tip is 1.10 × scale above center (22.55dp for scale 20.5dp), which
        // is still inside the 25.5dp disc. The wings are at ±0.62 and 0.42 below, and the notch is
        // 0.09 below, which gives the arrowhead shape.
        outer.moveTo(cx, cy - 1.10f * scale);
        outer.lineTo(cx - 0.62f * scale, cy + 0.42f * scale);
        outer.lineTo(cx, cy + 0.09f * scale);
        outer.lineTo(cx + 0.62f * scale, cy + 0.42f * scale);
        outer.close();
        Paint main = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The diagonal gradient runs light at the upper-left to dark at the lower-right of the
        // arrow.
        Shader sh = new LinearGradient(
            cx - 0.55f * scale, cy - 1f * scale, cx + 0.55f * scale, cy + 0.4f * scale,
            new int[] { 0xFF7CCBFF, COLOR_ARROW, 0xFF0064D6 },
            new float[] { 0f, 0.42f, 1f },
            Shader.TileMode.CLAMP
        );
        main.setShader(sh);
        main.setStyle(Paint.Style.FILL);
        canvas.drawPath(outer, main);
        // 左右两面叠加不同明度的半透明色
        Path pl = new Path();
        // The left and right halves split along the tip-to-notch line. The left half gets a light
        // cyan wash and the right half a dark blue wash, so the arrow looks faceted.
        pl.moveTo(cx, cy - 1.10f * scale);
        pl.lineTo(cx - 0.62f * scale, cy + 0.42f * scale);
        pl.lineTo(cx, cy + 0.09f * scale);
        pl.close();
        Paint pL = new Paint(Paint.ANTI_ALIAS_FLAG);
        pL.setColor(0x3000E5FF);
        pL.setStyle(Paint.Style.FILL);
        canvas.drawPath(pl, pL);
        Path pr = new Path();
        pr.moveTo(cx, cy - 1.10f * scale);
        pr.lineTo(cx, cy + 0.09f * scale);
        pr.lineTo(cx + 0.62f * scale, cy + 0.42f * scale);
        pr.close();
        Paint pR = new Paint(Paint.ANTI_ALIAS_FLAG);
        pR.setColor(0x360034B8);
        pR.setStyle(Paint.Style.FILL);
        canvas.drawPath(pr, pR);
        // 指向感：细线
        Paint axis = new Paint(Paint.ANTI_ALIAS_FLAG);
        axis.setColor(0x80BFEAFF);
        axis.setStyle(Paint.Style.STROKE);
        axis.setStrokeWidth(1f * density);
        axis.setStrokeCap(Paint.Cap.ROUND);
        // The axis line runs from 0.92 to 0.04 × scale above center, staying inside the triangle
        // between the tip and the notch.
        canvas.drawLine(cx, cy - 0.92f * scale, cx, cy + 0.04f * scale, axis);
    }

    private static void drawCompassLabels(Canvas canvas, float cx, float cy, float ringRadius, float density) {
        // At density 1, east, south and west sit 43.5dp from center and north sits 46dp. North's
        // 12.5dp badge therefore covers the top ring gap.
        float eastWestR = ringRadius - LABEL_RADIUS_INSET_DP * density;
        drawLabelAtCanvasAngle(
            canvas, cx, cy, ringRadius - NORTH_LABEL_INSET_DP * density, -90f, "北", true, density
        );
        drawLabelAtCanvasAngle(canvas, cx, cy, eastWestR, 0f, "东", false, density);
        drawLabelAtCanvasAngle(canvas, cx, cy, eastWestR, 90f, "南", false, density);
        drawLabelAtCanvasAngle(canvas, cx, cy, eastWestR, 180f, "西", false, density);
    }

    /**
     * angleDeg: 0=东, -90=北, 90=南, 180=西
     */
    private static void drawLabelAtCanvasAngle(
        Canvas canvas,
        float cx,
        float cy,
        float radius,
        float angleDeg,
        String text,
        boolean isNorth,
        float density
    ) {
        // With canvas y pointing down, -90° gives ty = cy - radius, the top, and 90° gives the
        // bottom.
        double a = (float) Math.toRadians(angleDeg);
        float tx = cx + (float) Math.cos(a) * radius;
        float ty = cy + (float) Math.sin(a) * radius;
        drawSingleLabel(canvas, text, tx, ty, isNorth, density);
    }

    private static void drawSingleLabel(
        Canvas canvas,
        String text,
        float x,
        float y,
        boolean emphasize,
        float density
    ) {
        // All labels share a 16.5dp bold size.
        float ts = 16.5f * density;
        if (emphasize) {
            float r = NORTH_BADGE_RADIUS_DP * density;
            Paint sh = new Paint(Paint.ANTI_ALIAS_FLAG);
            sh.setColor(0x55000000);
            // A dark disc offset 0.5dp right and 1dp down is drawn first, so only its offset edge
            // shows around the white badge.
            canvas.drawCircle(x + 0.5f * density, y + 1f * density, r, sh);
            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
            bg.setColor(0xFFFFFFFF);
            canvas.drawCircle(x, y, r, bg);
            // 「北」不加白描边，避免发糊
            drawCenteredText(canvas, text, x, y, COLOR_NORTH_BADGE, ts, false, true, density);
        } else {
            // 东/南/西：深灰为主、柔和暗影（不用太黑）
            drawCenteredText(canvas, text, x, y, 0xFF333333, ts, true, true, density);
        }
    }

    private static void drawCenteredText(
        Canvas canvas,
        String text,
        float x,
        float y,
        int fillColor,
        float textSizePx,
        boolean boldFaux,
        boolean withSoftShadow,
        float density
    ) {
        Paint text1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        text1.setColor(fillColor);
        text1.setTextSize(textSizePx);
        text1.setTextAlign(Paint.Align.CENTER);
        text1.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        Paint.FontMetrics fm = text1.getFontMetrics();
        // Ascent is negative and descent positive, so their mean is the glyph box's middle
        // relative to the baseline. Example: ascent -15 and descent 4 give baseline = y + 5.5,
        // which centers the text vertically on y.
        float baseline = y - (fm.ascent + fm.descent) / 2f;
        float dx = 0.5f * density;
        float dy = 1f * density;
        if (withSoftShadow) {
            // 精致微阴影（略降以免太灰）
            Paint sh = new Paint(text1);
            // The shadow copies text1's size and alignment and only changes the color. It is drawn
            // first, offset 0.5dp right and 1dp down.
            sh.setColor(0x66000000);
            sh.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            canvas.drawText(text, x + dx, baseline + dy, sh);
        }
        if (boldFaux) {
            // 白色描边衬托深色文字
            Paint st = new Paint(text1);
            // A 2dp white outline in the regular weight is drawn under the fill. The draw order is
            // shadow, then outline, then fill.
            st.setStyle(Paint.Style.STROKE);
            st.setStrokeWidth(2.0f * density);
            st.setColor(0xFFFFFFFF);
            st.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            canvas.drawText(text, x, baseline, st);
        }
        canvas.drawText(text, x, baseline, text1);
    }

    /**
     * Shifts by whole turns into [-180, 180]. For example, 540 becomes 180 and -190 becomes 170.
     * Values of exactly ±180 are left as they are.
     */
    private static float normalizeAngleDiff(float diff) {
        while (diff > 180f) {
            diff -= 360f;
        }
        while (diff < -180f) {
            diff += 360f;
        }
        return diff;
    }
}
