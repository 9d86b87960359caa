package vallelor;

import com.lanbevel.sxaiglasses.core.runtime.SinglePacketCmdFilter;

import java.util.ArrayList;

public final class SinglePacketFilter implements SinglePacketCmdFilter {
    public final ArrayList cmds = new ArrayList();

    @Override
    public final boolean isSinglePacketCmd(int cmdId) {
        return this.cmds.contains(Integer.valueOf(cmdId));
    }

    @Override
    public final void registerCmd(int cmdId) {
        this.cmds.add(Integer.valueOf(cmdId));
    }
}
