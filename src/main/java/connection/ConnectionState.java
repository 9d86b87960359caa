/*
 * Holds a shared, mutable ready flag and Android context in one global instance.
 */
package connection;

import android.content.Context;

public final class ConnectionState {
    public static final ConnectionState INSTANCE = new ConnectionState();

    public boolean ready;
    public Context context;
}
