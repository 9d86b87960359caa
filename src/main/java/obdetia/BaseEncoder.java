package obdetia;

import com.lanbevel.sxaiglasses.core.worker.IServerWorker;
import com.lanbevel.sxaiglasses.looper.encoder.IEncoder;

import filter.DataSizeFilter;
import vallelor.SinglePacketFilter;
import registry.FilterRegistry;

public abstract class BaseEncoder implements IEncoder {
    /**
     * The worker lookup reruns only when the command's server type differs from this value or
     * worker is null.
     */
    public int lastServerType = -1;
    public IServerWorker worker;
    public final SinglePacketFilter singlePacketFilter = FilterRegistry.INSTANCE.singlePacketFilter;
    public final DataSizeFilter sizeFilter = FilterRegistry.INSTANCE.sizeFilter;
}
