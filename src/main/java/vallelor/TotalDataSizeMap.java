package vallelor;

import com.lanbevel.sxaiglasses.core.runtime.TotalDataSizeFilter;

import java.util.HashMap;

public final class TotalDataSizeMap implements TotalDataSizeFilter {
    public final HashMap sizes = new HashMap();

    @Override
    public final int getTotalDataSize(int i, int i2) {
        Integer num = (Integer) this.sizes.get(i);
        return num != null ? num.intValue() : i2;
    }

    @Override
    public final void registerCmd(int i, int i2) {
        this.sizes.put(i, Integer.valueOf(i2));
    }
}
