/*
 * Immutable link between an IntPair and an IService, both fixed at construction and publicly
 * readable.
 */
package lorradex;

import com.lanbevel.sxaiglasses.core.service.IService;

public final class ServiceBinding {
    public final IntPair pair;
    public final IService service;

    public ServiceBinding(IntPair pair, IService service) {
        this.pair = pair;
        this.service = service;
    }
}
