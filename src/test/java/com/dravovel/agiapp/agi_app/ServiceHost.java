package com.dravovel.agiapp.agi_app;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app's own services (Robolectric only records requests): started
 * services run through Robolectric's service controllers, stopped ones are destroyed, and a bind
 * to a service of the manifest gets a binder that creates the service and asks its onBind when
 * the first call arrives. Runs on the main thread.
 */
final class ServiceHost {
    private final Application app;
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<String, IBinder> bound = new HashMap<>();
    private int startId;

    ServiceHost(Application app) throws PackageManager.NameNotFoundException {
        this.app = app;
        // Android names the app's process after its package unless the manifest says otherwise.
        if (app.getApplicationInfo().processName == null) {
            app.getApplicationInfo().processName = app.getPackageName();
        }
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        if (info.services == null) {
            return;
        }
        for (ServiceInfo service : info.services) {
            ComponentName name = new ComponentName(app.getPackageName(), service.name);
            IBinder binder = new Binder() {
                @Override
                protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                    return binderOf(new Intent().setComponent(name)).transact(code, data, reply, flags);
                }
            };
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, binder);
            for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForService(name)) {
                for (Iterator<String> actions = filter.actionsIterator(); actions != null && actions.hasNext(); ) {
                    Intent intent = new Intent(actions.next()).setComponent(name);
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
                }
            }
        }
    }

    /** Starts and stops what the app asked for since the last turn. */
    void tick() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ServiceController<? extends Service> controller = controller(intent);
            if (controller != null) {
                controller.withIntent(intent).startCommand(0, ++startId);
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            String name = className(intent);
            ServiceController<? extends Service> controller = name == null ? null : running.remove(name);
            bound.remove(name);
            if (controller != null) {
                controller.destroy();
            }
        }
    }

    /** The running instance of a service class, or null. */
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    private IBinder binderOf(Intent intent) {
        String name = className(intent);
        IBinder binder = bound.get(name);
        if (binder == null) {
            binder = controller(intent).get().onBind(intent);
            bound.put(name, binder);
        }
        return binder;
    }

    private ServiceController<? extends Service> controller(Intent intent) {
        String name = className(intent);
        if (name == null) {
            return null;
        }
        return running.computeIfAbsent(name, n -> {
            try {
                return Robolectric.buildService(Class.forName(n).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private String className(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent().getClassName();
        }
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(new Intent(intent).setPackage(app.getPackageName()), 0);
        return found.isEmpty() ? null : found.get(0).serviceInfo.name;
    }
}
