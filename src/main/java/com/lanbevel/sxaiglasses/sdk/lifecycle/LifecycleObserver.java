/*
 * Tears down SDK-wide singleton state when the observed lifecycle owner is destroyed, and ignores
 * every other lifecycle event. On ON_DESTROY it detaches the interceptor chain from the server
 * observers and drops the send callbacks and listeners. It clears the connection context and ready
 * flag, then releases and discards each registered server and service. Last, it releases the
 * command send thread. Server and service collections are left null afterwards, so a second
 * ON_DESTROY finds nothing more to release in them.
 */
package com.lanbevel.sxaiglasses.sdk.lifecycle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.lanbevel.sxaiglasses.core.server.IServer;
import com.lanbevel.sxaiglasses.core.service.IService;

import java.util.Iterator;

import sendconfig.BleSendConfig;

import connection.ConnectionState;

import interceptor.InterceptorChain;

import lorradex.ListenerRegistry;

import observer.ServerObserverManager;

import server.ServerRegistry;

import services.ServiceRegistry;

import command.CmdSender;

public class LifecycleObserver implements LifecycleEventObserver {

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            // interceptor
            InterceptorChain interceptor = InterceptorChain.instance;
            // Unhooks the shared interceptor chain so server observer notifications no longer
            // reach it.
            ServerObserverManager.INSTANCE.observers.remove(interceptor);

            // callbacks
            BleSendConfig callbackHolder = BleSendConfig.INSTANCE;
            callbackHolder.serverSender = null;
            callbackHolder.bluetoothSender = null;
            ListenerRegistry.instance.listeners.clear();

            // connection
            ConnectionState connection = ConnectionState.INSTANCE;
            // Dropping the stored Context keeps it from being held after its owner is destroyed.
            connection.context = null;
            connection.ready = false;

            // servers
            ServerRegistry serverManager = ServerRegistry.INSTANCE;
            if (serverManager.servers != null) {
                Iterator<IServer> iterator = serverManager.servers.iterator();
                while (iterator.hasNext()) {
                    IServer server = iterator.next();
                    // Null entries in the list are skipped rather than released.
                    if (server != null) {
                        server.release();
                    }
                }
                // The list is emptied and then nulled, so a repeated destroy sees null and skips
                // this whole block.
                serverManager.servers.clear();
                serverManager.servers = null;
            }

            // services
            ServiceRegistry serviceManager = ServiceRegistry.INSTANCE;
            if (serviceManager.services != null) {
                Iterator<IService> iterator = serviceManager.services.iterator();
                while (iterator.hasNext()) {
                    IService service = iterator.next();
                    if (service != null) {
                        service.release();
                    }
                }
                serviceManager.services.clear();
                // Listeners are only cleared when services is non-null, because the enclosing
                // check guards this whole block.
                if (serviceManager.listeners != null) {
                    serviceManager.listeners.clear();
                }
                serviceManager.services = null;
                serviceManager.listeners = null;
            }

            // tasks
            CmdSender taskManager = CmdSender.INSTANCE;
            // release() runs only when a thread exists, while the field is nulled either way.
            if (taskManager.sendThread != null) {
                taskManager.sendThread.release();
            }
            taskManager.sendThread = null;
        }
    }

}
