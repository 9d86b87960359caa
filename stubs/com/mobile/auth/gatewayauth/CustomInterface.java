// Stand-in for Aliyun's phone-number auth SDK (com.mobile.auth.gatewayauth.CustomInterface).
package com.mobile.auth.gatewayauth;

import android.content.Context;

/** Click handler of a view added to the auth page. */
public interface CustomInterface {
    void onClick(Context context);
}
