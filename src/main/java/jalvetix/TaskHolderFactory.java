/*
 * Creates ITaskHolder instances by reflection. Each class's no-argument constructor is cached in a
 * concurrent map, so the lookup and setAccessible run only on first success. providerFor wraps
 * creation in a TaskHolderProvider, so each call on that provider builds a fresh holder.
 */
package jalvetix;

import com.lanbevel.sxaiglasses.core.holder.ITaskHolder;
import com.lanbevel.sxaiglasses.core.holder.TaskHolderProvider;

import java.lang.reflect.Constructor;
import java.util.concurrent.ConcurrentHashMap;

import pritatix.LogUtil;

/**
 * 任务处理器实例创建器
 */
public abstract class TaskHolderFactory {


    public static final ConcurrentHashMap<Class<? extends ITaskHolder>, Constructor<? extends ITaskHolder>>
            constructorCache = new ConcurrentHashMap<>();


    public static ITaskHolder createHolder(Class<? extends ITaskHolder> clazz) {
        try {
            // ConcurrentHashMap stores nothing when this function returns null. A class whose
            // constructor lookup fails is therefore retried and logged again on every call.
            Constructor<? extends ITaskHolder> con = constructorCache.computeIfAbsent(clazz, c -> {
                try {
                    Constructor<? extends ITaskHolder> cons = c.getDeclaredConstructor();
                    cons.setAccessible(true);
                    return cons;
                } catch (Exception ex) {
                    LogUtil.logInfo("cache task holder constructor fail:" + c.getSimpleName() + ", error=" + ex.getMessage());
                    return null;
                }
            });
            if (con == null)
                return null;
            // An exception thrown by the holder's constructor lands in the outer catch and also
            // produces null.
            return con.newInstance();
        } catch (Exception e) {
            LogUtil.logInfo("build task holder fail:" + clazz.getSimpleName() + ", error=" + e.getMessage());
        }
        return null;
    }

    public static TaskHolderProvider providerFor(Class<? extends ITaskHolder> clazz) {
        // Captures only the class, not an instance.
        return () -> createHolder(clazz);
    }
}
