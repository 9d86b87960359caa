package com.dravovel.agiapp.agi_app;

import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * The host's audio service: a resource handed to SoundPool.load finishes loading, as on a device,
 * when the resource can be opened; otherwise the load fails.
 */
@Implements(SoundPool.class)
public class DeviceSoundPool extends ShadowSoundPool {
    @Implementation
    @Override
    protected int load(Context context, int resId, int priority) {
        int soundId = super.load(context, resId, priority);
        boolean ok;
        try (InputStream in = context.getResources().openRawResource(resId)) {
            ok = in.read() >= 0;
        } catch (Exception e) {
            ok = false;
        }
        final boolean loaded = ok;
        new Handler(Looper.getMainLooper()).post(() -> notifyResourceLoaded(resId, loaded));
        return soundId;
    }
}
