/*
 * Builds an IServer from its class by reflection, using the no-argument constructor, and then
 * initializes it with the given Bluetooth parameters.
 */
package jalvetix;

import com.lanbevel.sxaiglasses.core.server.IServer;
import com.lanbevel.sxaiglasses.servers.bluetooth.data.BluetoothServerInitParams;

import java.lang.reflect.Constructor;

import pritatix.LogUtil;

/**
 * 功能服务实例创建器
 */
public abstract class ServerFactory {

    /**
     * Returns null if construction fails; setAccessible is never called, so a non-public
     * constructor also yields null. If init throws, the instance that was already built is still
     * returned.
     */
    public static IServer createServer(Class<? extends IServer> clazz, BluetoothServerInitParams params) {
        IServer server = null;
        try {
            Constructor<? extends IServer> con = clazz.getDeclaredConstructor();
            server = con.newInstance();
            server.init(params);
        } catch (Exception e) {
            LogUtil.logInfo("build server fail:" + clazz.getSimpleName() + ", error=" + e.getMessage());
        }
        return server;
    }
}
