/*
 * Checks whether this app is an enabled notification listener and, if it is not, opens the system
 * screen where that access is granted.
 */
package notification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import connection.ConnectionState;

public abstract class NotificationListenerHelper {
    public static void ensureListenerEnabled() {
        Context contextHuren = ConnectionState.INSTANCE.context;
        String packageName = contextHuren.getPackageName();
        // The setting holds colon-separated flattened component names. A null or empty value means
        // no listener is enabled, so the settings screen opens.
        String string = Settings.Secure.getString(contextHuren.getContentResolver(), "enabled_notification_listeners");
        if (!TextUtils.isEmpty(string)) {
            String[] strings = string.split(":");
            for (String flattened : strings) {
                ComponentName componentName = ComponentName.unflattenFromString(flattened);
                // Matching on package name alone accepts any listener component belonging to this
                // app.
                if (componentName != null && TextUtils.equals(packageName, componentName.getPackageName())) {
                    return;
                }
            }
        }
        // this app is not an enabled listener yet, so open the system settings page
        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        ConnectionState.INSTANCE.context.startActivity(intent);
    }
}
