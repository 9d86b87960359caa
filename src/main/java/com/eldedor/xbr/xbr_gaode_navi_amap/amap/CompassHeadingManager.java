/*
 * Turns Android heading-sensor events into a smoothed compass heading in degrees within [0, 360)
 * and pushes each newly published value to a Listener. start() picks the first available sensor
 * from orientation, rotation vector and geomagnetic rotation vector, then registers this object
 * for its events. onSensorChanged converts each event to an azimuth, drops it while accuracy is
 * below medium, and averages the last three samples before publishing. The heading, accuracy,
 * timestamp and sample ring are shared between the sensor callbacks and the getters, with -1
 * meaning no heading. Callers should check isReady() before trusting getHeading(), and stop()
 * unregisters and clears everything.
 */
package com.eldedor.xbr.xbr_gaode_navi_amap.amap;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.eldedor.xbr.xbr_gaode_navi_amap.amap.utils.LogUtil;

/**
 * 导航中的前向方向管理：输出可给地图使用的设备罗盘朝向。
 */
final class CompassHeadingManager implements SensorEventListener {
    interface Listener {
        void onHeadingChanged(float oldHeading, float newHeading);
    }

    /**
     * A published heading older than this many milliseconds makes isFresh() false, and so
     * isReady() false.
     */
    private static final long MAX_AGE_MS = 2000L;
    private static final long ORIENTATION_LOG_INTERVAL_MS = 1000L;
    private static final int FILTER_SIZE = 3;

    private final Context context;
    private final String logTag;
    private final Listener listener;
    /**
     * Ring buffer of the latest raw headings; sampleIndex is the next slot to overwrite and
     * sampleCount grows until it reaches FILTER_SIZE.
     */
    private final float[] filterSamples = new float[FILTER_SIZE];

    private SensorManager sensorManager;
    private Sensor headingSensor;
    private boolean registered = false;
    private int sensorAccuracy = android.hardware.SensorManager.SENSOR_STATUS_UNRELIABLE;
    /**
     * -1 marks "no usable heading"; isValidHeading() rejects it because it is outside [0, 360).
     */
    private float heading = -1;
    private float rawHeading = -1;
    private int sampleCount = 0;
    private int sampleIndex = 0;
    private long lastHeadingAtMs = 0;
    private long lastOrientationLogAtMs = 0;

    CompassHeadingManager(Context context, String logTag, Listener listener) {
        // Keeps the application-wide context when one is available and otherwise keeps the context
        // as given.
        Context appContext = context == null ? null : context.getApplicationContext();
        this.context = appContext != null ? appContext : context;
        this.logTag = logTag;
        this.listener = listener;
    }

    void start() {
        // The registered flag stops a second start() from registering the listener twice.
        if (context == null || registered) {
            return;
        }
        try {
            if (sensorManager == null) {
                sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            }
            if (sensorManager == null) {
                return;
            }
            // Sensors are tried in order: orientation, rotation vector, geomagnetic rotation vector.
            if (headingSensor == null) {
                headingSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            }
            if (headingSensor == null) {
                headingSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            }
            if (headingSensor == null) {
                headingSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
            }
            if (headingSensor == null) {
                LogUtil.i(logTag, "startHeadingSensor==> 无绝对方向旋转传感器，导航中回退定位方向");
                return;
            }
            // Clears any heading and samples left from an earlier session so they are not mixed
            // with readings from the new registration.
            reset();
            sensorManager.registerListener(this, headingSensor, SensorManager.SENSOR_DELAY_UI);
            registered = true;
            LogUtil.i(logTag, "startHeadingSensor==> 启用设备罗盘, sensorType=" + headingSensor.getType());
        } catch (Exception e) {
            LogUtil.e(logTag, "startHeadingSensor error", e);
        }
    }

    void stop() {
        if (sensorManager != null && registered) {
            sensorManager.unregisterListener(this);
            registered = false;
        }
        reset();
    }

    void reset() {
        heading = -1;
        rawHeading = -1;
        lastHeadingAtMs = 0;
        lastOrientationLogAtMs = 0;
        sensorAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;
        clearSamples();
    }

    boolean isReady() {
        // All three conditions must hold: a heading in range, accuracy of at least medium, and a
        // publish within MAX_AGE_MS.
        return isValidHeading(heading)
                && sensorAccuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
                && isFresh();
    }

    boolean isFresh() {
        return lastHeadingAtMs > 0
                && System.currentTimeMillis() - lastHeadingAtMs <= MAX_AGE_MS;
    }

    float getHeading() {
        return heading;
    }

    float getRawHeading() {
        return rawHeading;
    }

    int getAccuracy() {
        return sensorAccuracy;
    }

    private boolean isAccuracyReliable() {
        return headingSensor != null && sensorAccuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;
    }

    private void clearSamples() {
        sampleCount = 0;
        sampleIndex = 0;
    }

    /**
     * Returns -1 until three samples exist, then returns their circular mean: each angle becomes a
     * unit vector, the vectors are summed, and atan2 gives the mean direction. For 350, 10 and 0
     * the sines cancel to about 0 and the cosines sum to about 2.97, so the result is 0, whereas a
     * plain average would give 120.
     */
    private float filterHeading(float newHeading) {
        filterSamples[sampleIndex] = newHeading;
        sampleIndex = (sampleIndex + 1) % FILTER_SIZE;
        if (sampleCount < FILTER_SIZE) {
            sampleCount++;
        }
        if (sampleCount < FILTER_SIZE) {
            return -1;
        }
        double sinSum = 0;
        double cosSum = 0;
        for (int i = 0; i < sampleCount; i++) {
            double radians = Math.toRadians(filterSamples[i]);
            sinSum += Math.sin(radians);
            cosSum += Math.cos(radians);
        }
        // atan2 returns a value in -180..180, so a result such as -10 is mapped to 350.
        return normalizeHeading((float) Math.toDegrees(Math.atan2(sinSum, cosSum)));
    }

    private void logOrientation(float azimuth, float pitch, float roll, float finalHeading) {
        long now = System.currentTimeMillis();
        if (now - lastOrientationLogAtMs < ORIENTATION_LOG_INTERVAL_MS) {
            return;
        }
        lastOrientationLogAtMs = now;
        LogUtil.i(logTag, "headingSensor==> azimuth=" + azimuth
                + ", pitch=" + pitch
                + ", roll=" + roll
                + ", heading=" + finalHeading
                + ", sensorType=" + (headingSensor == null ? -1 : headingSensor.getType()));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event == null || event.values == null || event.sensor == null || headingSensor == null) {
            return;
        }
        // Events from any sensor other than the one chosen in start() are ignored.
        if (event.sensor.getType() != headingSensor.getType()) {
            return;
        }

        float azimuth;
        float pitch = 0;
        float roll = 0;
        // The orientation sensor reports azimuth in degrees in values[0]; the rotation-vector
        // types are converted to a rotation matrix, and getOrientation() then gives the azimuth in
        // radians, in -π..π, which is converted to degrees.
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            azimuth = event.values[0];
            if (event.values.length > 1) {
                pitch = event.values[1];
            }
            if (event.values.length > 2) {
                roll = event.values[2];
            }
        } else {
            float[] rotationMatrix = new float[9];
            float[] orientation = new float[3];
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            SensorManager.getOrientation(rotationMatrix, orientation);
            azimuth = (float) Math.toDegrees(orientation[0]);
            pitch = (float) Math.toDegrees(orientation[1]);
            roll = (float) Math.toDegrees(orientation[2]);
        }

        // rawHeading is stored even when the event is rejected below, so getRawHeading() reflects
        // the latest reading; for example -90 becomes 270.
        rawHeading = normalizeHeading(azimuth);
        sensorAccuracy = event.accuracy;
        // Low accuracy discards the heading and restarts the filter, so three fresh samples are
        // needed before anything is published again.
        if (!isAccuracyReliable()) {
            if (isValidHeading(heading)) {
                LogUtil.i(logTag, "headingSensor==> 精度不足，回退定位方向, accuracy=" + sensorAccuracy);
            }
            heading = -1;
            clearSamples();
            return;
        }
        // A non-finite azimuth such as NaN fails the range check, and the filter restarts.
        if (!isValidHeading(rawHeading)) {
            clearSamples();
            return;
        }

        long now = System.currentTimeMillis();
        float smoothHeading = filterHeading(rawHeading);
        // -1 here means the filter is still collecting its first three samples.
        if (smoothHeading < 0) {
            return;
        }
        // On the first publish after a reset, oldHeading passed to the listener is -1.
        float oldHeading = heading;
        heading = smoothHeading;
        lastHeadingAtMs = now;
        if (listener != null) {
            listener.onHeadingChanged(oldHeading, heading);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor == null || headingSensor == null || sensor.getType() != headingSensor.getType()) {
            return;
        }
        sensorAccuracy = accuracy;
        if (!isAccuracyReliable()) {
            heading = -1;
            // Unlike the same check in onSensorChanged, this path also clears the timestamp, so
            // isFresh() turns false immediately.
            lastHeadingAtMs = 0;
            clearSamples();
        }
    }

    private boolean isValidHeading(float value) {
        return value >= 0 && value < 360;
    }

    private float normalizeHeading(float value) {
        // Adding 360 before the modulo maps negative angles into range, for example -45 becomes
        // 315 and 370 becomes 10.
        return (value + 360) % 360;
    }
}
