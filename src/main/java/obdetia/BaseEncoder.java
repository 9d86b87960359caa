/*
 * Holds the state that both packet encoders share: the worker cached for the last server type, and
 * the packet and size filters taken from BleSendConfig.INSTANCE when the encoder is created.
 */
package obdetia;

import com.lanbevel.sxaiglasses.core.worker.IServerWorker;
import com.lanbevel.sxaiglasses.looper.encoder.IEncoder;

import com.lanbevel.sxaiglasses.core.runtime.TotalDataSizeFilter;
import vallelor.SinglePacketFilter;
import sendconfig.BleSendConfig;

public abstract class BaseEncoder implements IEncoder {
    public int lastServerType = -1;
    public IServerWorker worker;
    public final SinglePacketFilter singlePacketFilter = BleSendConfig.INSTANCE.packetFilter;
    public final TotalDataSizeFilter sizeFilter = BleSendConfig.INSTANCE.dataSizes;
}
