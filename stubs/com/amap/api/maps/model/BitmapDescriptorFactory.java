// Stand-in for the AMap map SDK (com.amap.api.maps, from navi-3dmap, whose renderer needs Android-only native code): marker images from bitmaps and resources.
package com.amap.api.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptorFactory {
    /** Set by the map views, as the real SDK keeps the context it was created with. */
    public static Context context;

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return bitmap == null ? null : new BitmapDescriptor(bitmap);
    }

    public static BitmapDescriptor fromResource(int resId) {
        return fromBitmap(context == null ? null : BitmapFactory.decodeResource(context.getResources(), resId));
    }
}
