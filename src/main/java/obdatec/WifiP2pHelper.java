/*
 * Singleton that drives the Wi-Fi Direct lifecycle through WifiP2pManager and reports results to
 * registered IWifiListener instances. init must run first to store the context and manager; open
 * checks availability, creates a channel on the main looper, clears service state, creates or
 * removes a group and registers WifiP2pReceiver. The receiver feeds peers and connection changes
 * back here, and onConnectionInfo queues a ConnectTask to the group owner when this device started
 * the connection and became a client. close undoes open and also disconnects TransmissionChannel.
 */
package obdatec;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.lanbevel.wifi.transmission.callback.IWifiListener;
import com.lanbevel.wifi.transmission.data.P2PError;
import com.lanbevel.wifi.transmission.utils.WifiUtil;
import com.lanbevel.wifi.transmission.task.job.ConnectTask;

import executor.TransmissionExecutor;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;

public final class WifiP2pHelper {
    public static final WifiP2pHelper INSTANCE = new WifiP2pHelper();
    /**
     * Non-null between open and close; startDiscovery, cancelConnection, requestConnectionInfo and
     * close check it, and the receiver ignores broadcasts while it is null.
     */
    public WifiP2pManager.Channel channel;
    public Context context;
    /**
     * Guards stopDiscovery against repeated calls and suppresses peer results in WifiP2pReceiver;
     * false initially, so the first stopDiscovery does run.
     */
    public boolean discoveryStopped = false;
    /**
     * Last group published by notifyGroupCreated; onConnectionInfo requests group info only while
     * this is null, and close clears it.
     */
    public WifiP2pGroup group;
    /**
     * Passphrase for the persistent group built on API 29 and above.
     */
    public String groupPassphrase = "YOUR_P2P_PASSPHRASE";
    /**
     * Plain ArrayList iterated by every notification here and in WifiP2pReceiver.
     */
    public final ArrayList<IWifiListener> listeners = new ArrayList<>();
    public WifiP2pManager manager;
    /**
     * Created once with this helper; open registers it and close unregisters it.
     */
    public final WifiP2pReceiver receiver = new WifiP2pReceiver(this);
    /**
     * Set by connect and cleared by the next non-null connection info, so only a connection this
     * device started triggers a ConnectTask.
     */
    public boolean connecting = false;

    /**
     * Appended to the group's network name on API 29 and above.
     */
    public String networkPrefix = "AG";

    /**
     * Must precede open, checkP2pAvailable and every other call that reads context or manager.
     */
    public final void init(Context context) {
        this.context = context;
        manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
    }

    public final void open(boolean createGroup) {
        // When a check fails, checkP2pAvailable has already reported the error, and open does
        // nothing more.
        if (checkP2pAvailable()) {
            if (this.channel != null) {
                // Closing the old channel also unregisters the receiver, so the registerReceiver
                // below never registers it twice.
                close();
            }
            // Channel callbacks run on the main thread; null means no listener for channel loss.
            this.channel = manager.initialize(context, Looper.getMainLooper(), null);
            manager.clearLocalServices(this.channel, new ClearLocalServicesListener());
            manager.clearServiceRequests(this.channel, new ClearServiceRequestsListener());
            // true makes this device a group owner through createGroup; false removes any existing
            // group.
            if (createGroup) {
                createGroup();
            } else {
                manager.removeGroup(this.channel, new RemoveGroupListener(this));
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
            // Registered after the channel is set; onReceive drops intents while channel is null.
            context.registerReceiver(this.receiver, filter);
        }
    }

    public final void setDeviceName(String deviceName) {
        // The method is looked up on each call; failures in lookup or invocation, including a null
        // manager, are caught and only logged, while a platform-reported failure arrives in
        // SetDeviceNameListener.
        try {
            // setDeviceName is a hidden API, so it is called via reflection
            Method deviceNameMethod = WifiP2pManager.class.getMethod("setDeviceName", WifiP2pManager.Channel.class, String.class, WifiP2pManager.ActionListener.class);
            SetDeviceNameListener listener = new SetDeviceNameListener();
            deviceNameMethod.invoke(manager, this.channel, deviceName, listener);
        } catch (Exception e) {
            Log.e("P2PWifiManager", "set device name error = " + e.getMessage());
        }
    }

    /**
     * Publishes a group only when it has a non-empty passphrase; a null group or one without a
     * passphrase leaves the field unchanged and notifies nobody.
     */
    public final void notifyGroupCreated(WifiP2pGroup aGroup) {
        if (aGroup != null) {
            if (aGroup.getPassphrase() != null && !aGroup.getPassphrase().isEmpty()) {
                this.group = aGroup;
                for (IWifiListener listener : this.listeners) {
                    listener.createGroupSuccess(aGroup.getNetworkName(), aGroup.getPassphrase());
                }
            }
        }
    }

    /**
     * Steps run in order: stop discovery and cancel connecting while the channel is usable, clear
     * services, remove the group, close the channel, disconnect the socket, then unregister the
     * receiver. Any exception stops the remaining steps and is only logged.
     */
    public final void close() {
        try {
            if (this.manager != null && this.channel != null) {
                stopDiscovery();
                cancelConnection();
                manager.clearLocalServices(this.channel, new ClearLocalServicesListener());
                manager.clearServiceRequests(this.channel, new ClearServiceRequestsListener());
                manager.removeGroup(this.channel, new RemoveGroupListener(this));
                // Channel.close exists only from API 27; older versions just drop the reference
                // below.
                if (Build.VERSION.SDK_INT >= 27) {
                    this.channel.close();
                }
                TransmissionChannel transmissionChannel = TransmissionChannel.INSTANCE;
                // Only an ACTIVE or IDLE socket is disconnected here.
                if (transmissionChannel.isConnected()) {
                    transmissionChannel.disconnect();
                }
                this.channel = null;
                this.group = null;
                context.unregisterReceiver(this.receiver);
            }
        } catch (Exception e) {
            Log.e("P2PWifiManager", "close error:" + e.getMessage());
        }
    }

    /**
     * Cancels any pending connect with no result listener; an exception is reported as
     * DISCONNECT_P2P_ERROR, and in either case listeners then get wifiConnectChange(null). Without
     * a channel, nothing happens.
     */
    public final void cancelConnection() {
        if (this.channel != null) {
            try {
                manager.cancelConnect(this.channel, null);
            } catch (Exception e) {
                reportError(P2PError.DISCONNECT_P2P_ERROR, "disconnect error:" + e.getMessage());
            } finally {
                for (IWifiListener listener : this.listeners) {
                    listener.wifiConnectChange((WifiP2pInfo) null);
                }
            }
        }
    }

    public final void startDiscovery() {
        if (this.channel != null) {
            // Reset first so peer results are forwarded again and a later stopDiscovery is not
            // skipped.
            this.discoveryStopped = false;
            manager.discoverPeers(this.channel, new DiscoverPeersListener(this));
        }
    }

    public final void stopDiscovery() {
        if (!this.discoveryStopped) {
            // Set even when manager or channel is null, so later calls do nothing until
            // startDiscovery resets it.
            this.discoveryStopped = true;
            if (this.manager != null && this.channel != null) {
                manager.stopPeerDiscovery(this.channel, new StopDiscoveryListener(this));
            }
        }
    }

    /**
     * Logs the message, then passes the enum's numeric code and the message to every listener.
     */
    public final void reportError(P2PError errorCode, String errorMsg) {
        Log.e("P2PWifiManager", "p2p error = " + errorMsg);
        for (IWifiListener listener : this.listeners) {
            listener.onP2PError(errorCode.code, errorMsg);
        }
    }

    /**
     * Asks for current group info first, so an existing group is only published and not recreated.
     * The reply comes later on the main looper, so createGroup returns before any group exists.
     * Inside the lambda, group is the callback argument, not the field.
     */
    public final void createGroup() {
        manager.requestGroupInfo(this.channel, group -> {
            if (group == null) {
                CreateGroupListener groupListener = new CreateGroupListener(this);
                // From API 29 the group is persistent with a fixed name and the configured
                // passphrase; with networkPrefix AG the name is DIRECT-7E-AG. Older versions let
                // the platform choose both.
                if (Build.VERSION.SDK_INT >= 29) {
                    WifiP2pConfig groupConfig = new WifiP2pConfig.Builder()
                            .enablePersistentMode(true)
                            .setNetworkName("DIRECT-7E-" + networkPrefix)
                            .setPassphrase(groupPassphrase)
                            .setGroupOperatingBand(2)
                            .build();
                    manager.createGroup(channel, groupConfig, groupListener);
                    return;
                }
                // Nothing here publishes the new group; that happens when onConnectionInfo later
                // finds group null and requests the info.
                manager.createGroup(channel, groupListener);
                return;
            }
            notifyGroupCreated(group);
        });
    }

    /**
     * Marks the connection as started here, so onConnectionInfo will consider a ConnectTask.
     * groupOwnerIntent 15 is the top of the API's 0 to 15 range and asks to become group owner.
     * This method does not check channel.
     */
    public final void connect(WifiP2pDevice device) {
        this.connecting = true;
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = device.deviceAddress;
        config.wps.setup = 0;
        config.groupOwnerIntent = 15;
        WifiUtil.unbindNetwork(context);
        manager.connect(this.channel, config, new ConnectListener(this));
    }

    /**
     * Only the first non-null info after connect consumes the connecting flag; a group owner just
     * clears it, while a client queues a ConnectTask to the owner's address on
     * TransmissionExecutor. Listeners receive every info, null included.
     */
    public final void onConnectionInfo(WifiP2pInfo info) {
        if (info != null && this.connecting) {
            this.connecting = false;
            if (!info.isGroupOwner) {
                TransmissionExecutor taskDispatcher = TransmissionExecutor.instance;
                InetAddress groupOwnerAddress = info.groupOwnerAddress;
                taskDispatcher.submit(new ConnectTask(groupOwnerAddress));
            }
        }
        for (IWifiListener listener : this.listeners) {
            listener.wifiConnectChange(info);
        }
        if (this.group == null) {
            // The reply goes to notifyGroupCreated, which publishes only a group with a
            // passphrase.
            manager.requestGroupInfo(this.channel, this::notifyGroupCreated);
        }
    }

    /**
     * Called by the receiver when the P2P network reports connected; the reply goes to
     * onConnectionInfo.
     */
    public final void requestConnectionInfo() {
        if (this.channel != null) {
            manager.requestConnectionInfo(this.channel, this::onConnectionInfo);
        }
    }

    /**
     * Checks run in order: hardware feature, the manager from init, then WifiUtil.enableWifi. The
     * first failing check reports P2P_NOT_SUPPORT with its own message and returns false; a device
     * with the feature whose Wi-Fi cannot be enabled reports "device not enable wifi".
     */
    public final boolean checkP2pAvailable() {
        if (!context.getPackageManager().hasSystemFeature("android.hardware.wifi.direct")) {
            reportError(P2PError.P2P_NOT_SUPPORT, "device not support p2p");
            return false;
        } else if (this.manager == null) {
            reportError(P2PError.P2P_NOT_SUPPORT, "device not support wifi");
            return false;
        } else if (WifiUtil.enableWifi(context)) {
            return true;
        } else {
            reportError(P2PError.P2P_NOT_SUPPORT, "device not enable wifi");
            return false;
        }
    }
}
