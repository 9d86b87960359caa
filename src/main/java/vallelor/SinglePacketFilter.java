package vallelor;

import com.lanbevel.sxaiglasses.core.runtime.SinglePacketCmdFilter;

import java.util.ArrayList;

public final class SinglePacketFilter implements SinglePacketCmdFilter {
    public final ArrayList cmds = new ArrayList();

    @Override
    public final boolean isSinglePacketCmd(int i) {
        return this.cmds.contains(Integer.valueOf(i));
    }

    @Override
    public final void registerCmd(int i) {
        this.cmds.add(Integer.valueOf(i));
    }
}
