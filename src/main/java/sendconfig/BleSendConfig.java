package sendconfig;

import com.lanbevel.sxaiglasses.core.runtime.ConnectionEventNotifier;
import com.lanbevel.sxaiglasses.core.runtime.TransportSelector;

import vallelor.SinglePacketFilter;
import vallelor.TotalDataSizeMap;

/**
 * Send settings filled by SxAiGlassesSdk.init: the SPP/COC choice, the BLE-ready hook, the
 * single-packet command ids, the per-command block sizes and the pause after each BLE write.
 */
public final class BleSendConfig {
    public static final BleSendConfig INSTANCE = new BleSendConfig();

    public TransportSelector serverSender;
    public ConnectionEventNotifier bluetoothSender;
    public final TotalDataSizeMap dataSizes = new TotalDataSizeMap();
    public final SinglePacketFilter packetFilter = new SinglePacketFilter();
    /**
     * Milliseconds to pause after a BLE write; negative means no pause.
     */
    public int intervalMs = -1;
}
