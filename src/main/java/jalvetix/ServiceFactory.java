/*
 * Creates an IService by reflection through its no-argument constructor and initializes it with
 * the Context held by ConnectionState.INSTANCE.
 */
package jalvetix;

import com.lanbevel.sxaiglasses.core.service.IService;

import java.lang.reflect.Constructor;

import connection.ConnectionState;
import pritatix.LogUtil;

/**
 * 功能服务实例创建器
 */
public abstract class ServiceFactory {
    /**
     * A non-public constructor yields null here because setAccessible is never called. An
     * exception from init is logged, but the built instance is still returned.
     */
    public static IService createService(Class<? extends IService> clazz) {
        IService service = null;
        try {
            Constructor<? extends IService> con = clazz.getDeclaredConstructor();
            service = con.newInstance();
            service.init(ConnectionState.INSTANCE.context);
        } catch (Exception e) {
            LogUtil.logInfo("build service fail:" + clazz.getSimpleName() + ", error=" + e.getMessage());
        }
        return service;
    }
}
