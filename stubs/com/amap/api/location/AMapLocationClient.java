// Stand-in for the AMap location SDK (com.amap.api.location, from navi-3dmap): the location client. It reports fixes from Android's
// LocationManager (GPS provider, the option's interval), on the main looper; without the
// location permission it reports error 12 instead.
package com.amap.api.location;

import android.app.Notification;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private final LocationManager locationManager;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LocationListener deviceListener = this::deliver;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started;
    private boolean background;

    public AMapLocationClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) { this.option = option; }

    public void setLocationListener(AMapLocationListener listener) { this.listener = listener; }

    public void startLocation() {
        if (started) return;
        started = true;
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.getInterval(), 0f, deviceListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            started = false;
            report(new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "缺少定位权限"));
            return;
        }
        AMapLocation cached = option.isLocationCacheEnable() ? getLastKnownLocation() : null;
        if (cached != null) report(cached);
    }

    public void stopLocation() {
        started = false;
        locationManager.removeUpdates(deviceListener);
    }

    public boolean isStarted() { return started; }

    public AMapLocation getLastKnownLocation() {
        try {
            Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return last == null ? null : new AMapLocation(last);
        } catch (SecurityException e) {
            return null;
        }
    }

    /** The stand-in keeps no process alive; it only remembers the request. */
    public void enableBackgroundLocation(int notificationId, Notification notification) { background = true; }

    public void disableBackgroundLocation(boolean removeNotification) { background = false; }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void deliver(Location fix) {
        if (!started) return;
        if (option.isOnceLocation()) stopLocation();
        report(new AMapLocation(fix));
    }

    private void report(AMapLocation location) {
        main.post(() -> {
            if (listener != null) listener.onLocationChanged(location);
        });
    }
}
