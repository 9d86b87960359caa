/*
 * Singleton that holds the service list and listener list. reset releases each non-null current
 * service and then rebuilds both lists.
 */
package services;

import com.lanbevel.sxaiglasses.core.data.ServiceTypeEnum;
import com.lanbevel.sxaiglasses.core.service.IService;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ServiceRegistry {
    public static final ServiceRegistry INSTANCE = new ServiceRegistry();
    /**
     * Null until the first reset. Afterwards it holds one slot per ServiceTypeEnum constant, each
     * starting as null.
     */
    public ArrayList services;
    public CopyOnWriteArrayList listeners;

    public final void reset() {
        ArrayList oldServices = this.services;
        if (oldServices != null) {
            for (IService service : (ArrayList<IService>) oldServices) {
                if (service != null) {
                    service.release();
                }
            }
        }
        this.services = new ArrayList(ServiceTypeEnum.values().length);
        // Existing listeners are dropped rather than carried into the new list.
        this.listeners = new CopyOnWriteArrayList();
        // one empty slot per service type
        for (ServiceTypeEnum serviceType : ServiceTypeEnum.values()) {
            this.services.add(null);
        }
    }
}
