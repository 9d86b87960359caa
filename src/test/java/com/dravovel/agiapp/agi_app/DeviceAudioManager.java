package com.dravovel.agiapp.agi_app;

import android.content.Intent;
import android.media.AudioManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * The host's audio service: a stream volume that changes level is broadcast as
 * android.media.VOLUME_CHANGED_ACTION, as on a device, also when the app itself sets it.
 */
@Implements(AudioManager.class)
public class DeviceAudioManager extends ShadowAudioManager {
    @Implementation
    @Override
    protected void setStreamVolume(int streamType, int index, int flags) {
        int before = getStreamVolume(streamType);
        super.setStreamVolume(streamType, index, flags);
        int after = getStreamVolume(streamType);
        if (after != before) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                    .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", streamType)
                    .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", after)
                    .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", before));
        }
    }
}
