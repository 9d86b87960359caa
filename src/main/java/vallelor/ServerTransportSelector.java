package vallelor;

import com.lanbevel.sxaiglasses.core.data.ServerTypeEnum;
import com.lanbevel.sxaiglasses.core.runtime.TransportSelector;
import com.lanbevel.sxaiglasses.servers.coc.worker.CocServerWorker;
import com.lanbevel.sxaiglasses.servers.spp.worker.SppServerWorker;

public final class ServerTransportSelector implements TransportSelector {
    public final CocServerWorker cocServer;
    public final SppServerWorker sppServer;

    public ServerTransportSelector(CocServerWorker cocServerWorker, SppServerWorker sppServerWorker) {
        this.cocServer = cocServerWorker;
        this.sppServer = sppServerWorker;
    }

    @Override
    public final ServerTypeEnum getSppOrCocServerType() {
        CocServerWorker cocServerWorker = this.cocServer;
        if (cocServerWorker != null && cocServerWorker.isConnected()) {
            return ServerTypeEnum.COC;
        }
        SppServerWorker sppServerWorker = this.sppServer;
        return (sppServerWorker == null || !sppServerWorker.isConnected()) ? ServerTypeEnum.BLUETOOTH : ServerTypeEnum.SPP;
    }
}
