/*
 * Single shared instance holding a thread-safe, copy-on-write list of untyped listeners.
 */
package lorradex;

import java.util.concurrent.CopyOnWriteArrayList;

public final class ListenerRegistry {
    public static final ListenerRegistry instance = new ListenerRegistry();
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
}
