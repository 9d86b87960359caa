package vallelor;

import com.lanbevel.sxaiglasses.core.runtime.TotalDataSizeFilter;

import java.util.HashMap;

public final class TotalDataSizeMap implements TotalDataSizeFilter {
    public final HashMap sizes = new HashMap();

    @Override
    public final int getTotalDataSize(int cmdId, int defaultSize) {
        Integer num = (Integer) this.sizes.get(cmdId);
        return num != null ? num.intValue() : defaultSize;
    }

    @Override
    public final void registerCmd(int cmdId, int dataSize) {
        this.sizes.put(cmdId, Integer.valueOf(dataSize));
    }
}
