/*
 * Process-wide list of the transmission listeners TransmissionChannel notifies; copy-on-write, so
 * iteration works on a snapshot and tolerates concurrent registration.
 */
package obdatec;

import com.lanbevel.wifi.transmission.callback.ITransmissionListener;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class TransmissionListenerHolder {
    public static final CopyOnWriteArrayList<ITransmissionListener> listeners = new CopyOnWriteArrayList<>();
}
