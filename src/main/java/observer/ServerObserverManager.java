/*
 * Fans server events out to every registered IServerObserver through one process-wide instance.
 * Each notify method passes its arguments unchanged to the matching observer callback, on the
 * calling thread.
 */
package observer;

import com.lanbevel.sxaiglasses.servers.observer.IServerObserver;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class ServerObserverManager {
    public static final ServerObserverManager INSTANCE = new ServerObserverManager();
    /**
     * Each forEach on this copy-on-write list walks a snapshot taken when it starts. Observers
     * added or removed during a broadcast therefore do not change it, and no
     * ConcurrentModificationException arises. Entries are cast to IServerObserver.
     */
    public final CopyOnWriteArrayList observers = new CopyOnWriteArrayList();

    public final void notifyReceiveMsg(final String source, final byte[] data, final int type) {
        // Observers are called in list order, and an exception thrown by one ends the broadcast
        // and reaches the caller.
        this.observers.forEach(new Consumer() {
            @Override // java.util.function.Consumer
            public final void accept(Object obj) {
                ((IServerObserver) obj).receiveMsg(source, data, type);
            }
        });
    }

    public final void notifySendSuccess(final int type) {
        this.observers.forEach(new Consumer() {
            @Override // java.util.function.Consumer
            public final void accept(Object obj) {
                ((IServerObserver) obj).sendSuccess(type);
            }
        });
    }

    public final void notifyDeviceConnectStatusChange(final String device, final boolean connected, final int type) {
        this.observers.forEach(new Consumer() {
            @Override // java.util.function.Consumer
            public final void accept(Object obj) {
                ((IServerObserver) obj).deviceConnectStatusChange(device, connected, type);
            }
        });
    }
}
