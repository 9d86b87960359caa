/*
 * Single entry point that wires the glasses SDK together through process-wide singletons. init
 * resets the server and service registries, registers three servers, installs the interceptor
 * chain as a server observer, registers fourteen services with their command routes, builds the
 * BLE send configuration from server and service workers, and restarts the command send thread.
 * release tears the same pieces down and nulls the registries, so getServer and getService return
 * null until init runs again. Servers and services sit in lists indexed by their type enum's
 * value, and registerServer and registerService call reset first when the list is null.
 */
package com.lanbevel.sxaiglasses.sdk;

import android.content.Context;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.lanbevel.sxaiglasses.core.callback.MessageIncomeListener;
import com.lanbevel.sxaiglasses.core.data.ServerTypeEnum;
import com.lanbevel.sxaiglasses.core.data.ServiceTypeEnum;
import com.lanbevel.sxaiglasses.core.dispatch.CmdRouteProvider;
import com.lanbevel.sxaiglasses.core.server.IServer;
import com.lanbevel.sxaiglasses.core.service.IService;
import com.lanbevel.sxaiglasses.interceptor.IInterceptor;
import com.lanbevel.sxaiglasses.sdk.data.InitParams;
import com.lanbevel.sxaiglasses.sdk.lifecycle.LifecycleObserver;
import com.lanbevel.sxaiglasses.servers.bluetooth.BluetoothServer;
import com.lanbevel.sxaiglasses.servers.bluetooth.data.BluetoothServerInitParams;
import com.lanbevel.sxaiglasses.servers.coc.CocServer;
import com.lanbevel.sxaiglasses.servers.coc.worker.CocServerWorker;
import com.lanbevel.sxaiglasses.servers.spp.SppServer;
import com.lanbevel.sxaiglasses.servers.spp.worker.SppServerWorker;
import com.lanbevel.sxaiglasses.services.ai.AiService;
import com.lanbevel.sxaiglasses.services.bt.BluetoothService;
import com.lanbevel.sxaiglasses.services.bt.worker.BluetoothWorker;
import com.lanbevel.sxaiglasses.services.debug.DebugService;
import com.lanbevel.sxaiglasses.services.glasses.GlassesService;
import com.lanbevel.sxaiglasses.services.led.LedService;
import com.lanbevel.sxaiglasses.services.media.MediaService;
import com.lanbevel.sxaiglasses.services.mediatransmission.MediaTransmissionService;
import com.lanbevel.sxaiglasses.services.msgtransmission.MessageTransmissionService;
import com.lanbevel.sxaiglasses.services.notice.NoticeService;
import com.lanbevel.sxaiglasses.services.setting.SettingService;
import com.lanbevel.sxaiglasses.services.storage.StorageService;
import com.lanbevel.sxaiglasses.services.touch.TouchService;
import com.lanbevel.sxaiglasses.services.user.UserService;
import com.lanbevel.sxaiglasses.services.voice.VoiceService;

import observer.ServerObserverManager;
import command.CmdSender;
import connection.ConnectionState;
import jalvetix.ServerFactory;
import jalvetix.ServiceFactory;
import interceptor.InterceptorChain;
import dravavia.CmdParseInterceptor;
import dravavia.MessageDispatchInterceptor;
import dravavia.CmdLogInterceptor;
import dravavia.CmdDispatchInterceptor;
import pritatix.LogUtil;
import lorradex.IntPair;
import lorradex.ListenerRegistry;
import lorradex.ServiceBinding;
import sendconfig.BleSendConfig;
import vallelor.BleReadyNotifier;
import vallelor.ServerTransportSelector;
import dispatch.CmdSendThread;
import server.ServerRegistry;
import services.ServiceRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SxAiGlassesSdk {

    public final LifecycleObserver lifecycleObserver = new LifecycleObserver();

    public static final SxAiGlassesSdk instance = new SxAiGlassesSdk();

    public static SxAiGlassesSdk getInstance() {
        return instance;
    }

    public int getSdkVersionCode() {
        return 1027;
    }

    /**
     * params must be non-null because its getters are called directly; context may be null, which
     * leaves ConnectionState.context null while the servers still receive the raw value.
     */
    public void init(Context context, InitParams params) {
        LogUtil.logInfo("version=" + getSdkVersionCode() + ", date=202606161651, release=release");

        // 初始化ConnectionState
        ConnectionState connectionConfig = ConnectionState.INSTANCE;
        // The application context is stored so the singleton does not retain a shorter-lived
        // Context such as an Activity; ready is then taken from the log flag in params.
        connectionConfig.context = context != null ? context.getApplicationContext() : null;
        connectionConfig.ready = params.isEnableLog();

        // Route bindings are cleared before the services re-register below, so calling init twice
        // does not leave a second ServiceBinding per route.
        ListenerRegistry.instance.listeners.clear();

        /** 初始化 **/
        ServerRegistry.INSTANCE.reset();
        // Both registries are reset before any registration, so the registrations below write into
        // freshly reset lists.
        ServiceRegistry.INSTANCE.reset();
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleObserver);
        // Removing and re-adding keeps a single registration across repeated init calls; Lifecycle
        // replays the current state to a newly added observer.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);

        /** 注册server **/
        // 蓝牙server，管理蓝牙连接
        registerServer(ServerFactory.createServer(BluetoothServer.class, new BluetoothServerInitParams(context, params.getGlassesType(), params.getUuidInfo())));
        // spp server，管理spp长连接
        registerServer(ServerFactory.createServer(SppServer.class, new BluetoothServerInitParams(context, params.getGlassesType(), params.getUuidInfo())));
        // Each server gets its own BluetoothServerInitParams built from the same context, glasses
        // type and UUID info; a null from the factory is skipped by registerServer.
        registerServer(ServerFactory.createServer(CocServer.class, new BluetoothServerInitParams(context, params.getGlassesType(), params.getUuidInfo())));

        /** 注册拦截器 **/
        List<IInterceptor> userInterceptors = params.getInterceptors();
        InterceptorChain interceptorRegistry = InterceptorChain.instance;
        int defaultSizeNum = 3; // 默认拦截器数量
        int extraSize = (userInterceptors != null) ? userInterceptors.size() : 0;
        // 正确计算初始容量
        int capacity = defaultSizeNum + extraSize;
        // 创建新列表
        ArrayList<IInterceptor> newInterceptors = new ArrayList<>(capacity);
        // The chain order is fixed: CmdParseInterceptor and CmdDispatchInterceptor first, caller
        // interceptors in their given order, then MessageDispatchInterceptor and
        // CmdLogInterceptor. With two caller interceptors the list holds six entries; with a null
        // list it holds four.
        newInterceptors.add(new CmdParseInterceptor());
        newInterceptors.add(new CmdDispatchInterceptor());
        if (userInterceptors != null) {
            newInterceptors.addAll(userInterceptors);
        }
        newInterceptors.add(new MessageDispatchInterceptor());
        newInterceptors.add(new CmdLogInterceptor());
        // 替换拦截器列表
        interceptorRegistry.interceptors.set(newInterceptors);

        // 注册拦截器链，先删后加
        ServerObserverManager chainRegistry = ServerObserverManager.INSTANCE;
        chainRegistry.observers.remove(interceptorRegistry);
        chainRegistry.observers.remove(interceptorRegistry);
        // Removing before adding means a repeated init leaves the chain in the observer list
        // without stacking another copy.
        chainRegistry.observers.add(interceptorRegistry);

        /** 注册service **/
        // 眼镜service
        registerService(ServiceFactory.createService(GlassesService.class));
        // 眼镜设置
        registerService(ServiceFactory.createService(SettingService.class));
        // 触摸
        registerService(ServiceFactory.createService(TouchService.class));
        // 语音
        registerService(ServiceFactory.createService(VoiceService.class));
        // 媒体
        registerService(ServiceFactory.createService(MediaService.class));
        // led
        registerService(ServiceFactory.createService(LedService.class));
        // 存储
        registerService(ServiceFactory.createService(StorageService.class));
        // debug
        registerService(ServiceFactory.createService(DebugService.class));
        // AI
        registerService(ServiceFactory.createService(AiService.class));
        // 通知
        registerService(ServiceFactory.createService(NoticeService.class));
        // 用户相关
        registerService(ServiceFactory.createService(UserService.class));
        // 消息传输
        registerService(ServiceFactory.createService(MessageTransmissionService.class));
        // 媒体传输
        registerService(ServiceFactory.createService(MediaTransmissionService.class));
        // 蓝牙
        registerService(ServiceFactory.createService(BluetoothService.class));

        // These casts rely on registerServer and registerService having placed each object at its
        // own type's index; a null lookup is handled by the checks below, which pass a null worker
        // on.
        CocServer cocServer = (CocServer) getServer(ServerTypeEnum.COC);
        SppServer sppServer = (SppServer) getServer(ServerTypeEnum.SPP);
        BluetoothService bluetoothService = (BluetoothService) getService(ServiceTypeEnum.BLUETOOTH);

        // 初始化 BleSendConfig
        CocServerWorker cocWorker = cocServer != null ? cocServer.getWorker() : null;
        SppServerWorker sppWorker = sppServer != null ? sppServer.getWorker() : null;
        BluetoothWorker bthWorker = bluetoothService != null ? bluetoothService.getWorker() : null;
        BleSendConfig bleSendConfig = BleSendConfig.INSTANCE;
        // Both senders are rebuilt on every init, wrapping whichever workers were found, possibly
        // null.
        bleSendConfig.serverSender = new ServerTransportSelector(cocWorker, sppWorker);
        bleSendConfig.bluetoothSender = new BleReadyNotifier(bthWorker);

        // 重启命令队列线程
        CmdSender cmdSender = CmdSender.INSTANCE;
        CmdSendThread sendThread = cmdSender.sendThread;
        if (sendThread != null) {
            // The old thread is released and replaced; its queue belongs to that thread object, so
            // this code does not move commands still waiting in it to the new thread.
            sendThread.release();
        }
        (cmdSender.sendThread = new CmdSendThread()).start();
    }

    /**
     * 释放资源
     */
    public void release() {
        // Teardown follows this order: observers, send configuration and shared state are detached
        // first, then servers and services are released, then the send thread.
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleObserver);
        // 移除拦截器链
        InterceptorChain interceptorRegistry = InterceptorChain.instance;
        ServerObserverManager chainRegistry = ServerObserverManager.INSTANCE;
        chainRegistry.observers.remove(interceptorRegistry);

        // 清空BleSendConfig
        BleSendConfig bleSendConfig = BleSendConfig.INSTANCE;
        bleSendConfig.serverSender = null;
        bleSendConfig.bluetoothSender = null;

        ListenerRegistry.instance.listeners.clear();

        // 清空ConnectionState
        ConnectionState connectionConfig = ConnectionState.INSTANCE;
        connectionConfig.context = null;
        connectionConfig.ready = false;

        /** 释放资源 **/
        ServerRegistry serverRegistry = ServerRegistry.INSTANCE;
        if (serverRegistry.servers != null) { // null 表示还没有初始化
            for (IServer server : (ArrayList<IServer>) serverRegistry.servers) {
                // Null entries are skipped, so only the servers actually present are released.
                if (server != null) {
                    server.release();
                }
            }
            serverRegistry.servers.clear();
            // Nulling the list makes getServer return null and makes the next registerServer call
            // reset first.
            serverRegistry.servers = null;
        }

        ServiceRegistry serviceRegistry = ServiceRegistry.INSTANCE;
        if (serviceRegistry.services != null) {
            for (IService service : (ArrayList<IService>) serviceRegistry.services) {
                if (service != null) {
                    service.release();
                }
            }
            serviceRegistry.services.clear();
            // Message listeners are dropped together with the services, so callers must register
            // them again after the next init; when services is already null, the listeners are
            // left as they are.
            if (serviceRegistry.listeners != null) {
                serviceRegistry.listeners.clear();
            }
            serviceRegistry.services = null;
            serviceRegistry.listeners = null;
        }

        // 释放命令队列线程，避免泄漏
        CmdSender cmdSender = CmdSender.INSTANCE;
        CmdSendThread sendThread = cmdSender.sendThread;
        if (sendThread != null) {
            sendThread.release();
        }
        // With the thread nulled, a later BluetoothCmdRequest.send starts a new one.
        cmdSender.sendThread = null;
    }

    /***************************** 消息流转 **************************************************************************/

    public static void registerServer(IServer server) {
        // A null server is ignored. The server goes into the slot at its type's value, replacing
        // any earlier server of the same type; the list is reset first when release has nulled it
        // or it was never built.
        if (server != null) {
            ServerRegistry serverRegistry = ServerRegistry.INSTANCE;
            ServerTypeEnum type = server.getServerType();
            if (serverRegistry.servers == null) {
                serverRegistry.reset();
            }
            serverRegistry.servers.set(type.value, server);
        }
    }

    public static void registerService(IService service) {
        if (service != null) {
            ServiceRegistry serviceRegistry = ServiceRegistry.INSTANCE;
            ServiceTypeEnum type = service.getServiceType();
            if (serviceRegistry.services == null) {
                serviceRegistry.reset();
            }
            serviceRegistry.services.set(type.value, service);
            // Each non-null route from a CmdRouteProvider becomes a ServiceBinding pointing at
            // this service; a null or empty route list adds nothing. Registering the same service
            // again adds its routes again, since nothing here removes its earlier bindings.
            if (service instanceof CmdRouteProvider) {
                // 登记该service提供的指令路由
                ListenerRegistry listenerRegistry = ListenerRegistry.instance;
                List<IntPair> cmdRoutes = ((CmdRouteProvider) service).getCmdRoutes();
                if (cmdRoutes != null && !cmdRoutes.isEmpty()) {
                    for (IntPair cmdRoute : cmdRoutes) {
                        if (cmdRoute == null) {
                            continue;
                        }
                        listenerRegistry.listeners.add(new ServiceBinding(cmdRoute, service));
                    }
                }
            }
        }
    }

    public IServer getServer(ServerTypeEnum type) {
        ArrayList servers = ServerRegistry.INSTANCE.servers;
        // Returns null before init or after release; otherwise the entry at the type's index.
        if (servers == null) {
            return null;
        }
        return (IServer) servers.get(type.value);
    }

    public IService getService(ServiceTypeEnum type) {
        ArrayList services = ServiceRegistry.INSTANCE.services;
        if (services == null) {
            return null;
        }
        return (IService) services.get(type.value);
    }

    public void registerMessageIncomeListener(MessageIncomeListener listener) {
        ServiceRegistry serviceRegistry = ServiceRegistry.INSTANCE;
        // The list is created on first use, and the contains check keeps one entry per listener.
        // CopyOnWriteArrayList lets the list be iterated while listeners are added or removed.
        if (serviceRegistry.listeners == null) {
            serviceRegistry.listeners = new CopyOnWriteArrayList<>();
        }
        if (!serviceRegistry.listeners.contains(listener)) {
            serviceRegistry.listeners.add(listener);
        }
    }

    public void unregisterMessageIncomeListener(MessageIncomeListener listener) {
        CopyOnWriteArrayList listeners = ServiceRegistry.INSTANCE.listeners;
        // Nothing to remove when no listener was ever registered or release has nulled the list.
        if (listeners == null) {
            return;
        }
        listeners.remove(listener);
    }

    /**************************** 拆包参数获取 ***********************************************************************/

    /**
     * 注册cmd指令对应的拆包信息
     */
    public void registerTotalDataSize(int cmd, int dataSize) {
        // Example: cmd 0x1A is logged as 0x001A; the stored size replaces any earlier one for the
        // same cmd.
        LogUtil.logInfo("registerTotalDataSize cmd=0x" + String.format("%04X", cmd) + " dataSize=" + dataSize);
        BleSendConfig.INSTANCE.dataSizes.sizes.put(cmd, dataSize);
    }

    /**
     * 设置蓝牙发包节奏
     */
    public void setBleSendInterval(int intervalMillis) {
        // The interval is stored as given, with no range check, in the shared BleSendConfig.
        LogUtil.logInfo("setBleSendInterval intervalMs=" + intervalMillis);
        BleSendConfig.INSTANCE.intervalMs = intervalMillis;
    }
}
