/*
 * Process-wide singleton of transmission state: packet filter, holder factory, current receiver
 * and server holder, and a volatile transmission id that starts at -1.
 */
package transmission;

import session.HolderFactory;
import session.ServerHolder;
import vallelor.SinglePacketFilter;
import session.TransmissionReceiver;

/**
 * 传输过程状态
 */
public final class TransmissionState {

    public final SinglePacketFilter packetFilter = new SinglePacketFilter();
    public final HolderFactory holderFactory = new HolderFactory();
    public TransmissionReceiver receiver;
    public ServerHolder serverHolder;
    public volatile int transmissionId = -1;

    public static final TransmissionState INSTANCE = new TransmissionState();
}
