package com.lanbevel.sxaiglasses.sdk.lifecycle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.lanbevel.sxaiglasses.core.server.IServer;
import com.lanbevel.sxaiglasses.core.service.IService;

import java.util.Iterator;

import callbacks.CallbackHolder;

import connection.ConnectionHolder;

import interceptors.SdkInterceptor;

import lorradex.ListenerRegistry;

import registry.InterceptorRegistry;

import servers.ServerManager;

import services.ServiceManager;

import tasks.TaskManager;

/**
 * Tears down the SDK's shared singletons when the observed owner is destroyed. Every other
 * lifecycle event is ignored.
 */
public class LifecycleObserver implements LifecycleEventObserver {

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            // interceptor
            SdkInterceptor interceptor = SdkInterceptor.INSTANCE;
            InterceptorRegistry.INSTANCE.interceptors.remove(interceptor);

            // callbacks
            CallbackHolder callbackHolder = CallbackHolder.INSTANCE;
            // Callback and receiver references are dropped and all registered listeners are
            // removed, so nothing stays reachable through these holders after destroy.
            callbackHolder.callback = null;
            callbackHolder.receiver = null;
            ListenerRegistry.instance.items.clear();

            // connection
            ConnectionHolder connection = ConnectionHolder.INSTANCE;
            connection.callback = null;
            // Marks the connection as not ready, so it must be set up again before reuse.
            connection.ready = false;

            // servers
            ServerManager serverManager = ServerManager.INSTANCE;
            // Each server is released before the list is cleared, and null entries are skipped.
            // The list is then set to null, so a second destroy skips this block.
            if (serverManager.servers != null) {
                Iterator<IServer> iterator = serverManager.servers.iterator();
                while (iterator.hasNext()) {
                    IServer server = iterator.next();
                    if (server != null) {
                        server.release();
                    }
                }
                serverManager.servers.clear();
                serverManager.servers = null;
            }

            // services
            ServiceManager serviceManager = ServiceManager.INSTANCE;
            // Listeners are cleared only inside this branch. If services is already null, any
            // listeners are left as they are.
            if (serviceManager.services != null) {
                Iterator<IService> iterator = serviceManager.services.iterator();
                while (iterator.hasNext()) {
                    IService service = iterator.next();
                    if (service != null) {
                        service.release();
                    }
                }
                serviceManager.services.clear();
                if (serviceManager.listeners != null) {
                    serviceManager.listeners.clear();
                }
                serviceManager.services = null;
                serviceManager.listeners = null;
            }

            // tasks
            TaskManager taskManager = TaskManager.INSTANCE;
            // Cancels a pending task if there is one. The field is reset to null either way.
            if (taskManager.task != null) {
                taskManager.task.cancel();
            }
            taskManager.task = null;
        }
    }

}
