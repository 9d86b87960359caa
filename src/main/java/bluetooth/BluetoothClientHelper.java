/*
 * Keeps one shared BLE client connection to a device running a custom GATT service, and runs a
 * device scan that several listeners can share. connect() guards each attempt with an IDLE →
 * CONNECTING compare-and-set, backoff and cooldown delays, and a 30-second timeout posted on the
 * main-thread handler. GATT events are expected to arrive through setConnected(), which moves the
 * state to CONNECTED or back to IDLE. disconnect(), the timeout and an unexpected drop all end in
 * IDLE with gatt, device and payloadSize reset, and they record lastAttemptTime so the next
 * connect() can be delayed.
 */
package bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanbevel.sxaiglasses.servers.bluetooth.callback.BluetoothConnectCallback;
import com.lanbevel.sxaiglasses.servers.bluetooth.callback.ScanBluetoothDeviceListener;
import com.lanbevel.sxaiglasses.servers.bluetooth.data.ConnectionState;
import com.lanbevel.sxaiglasses.servers.bluetooth.data.DisconnectReasonEnum;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import juejin.BleUuids;
import pritatix.LogUtil;
import connectcallback.ConnectCallbackRegistry;
import maci.GattCallbackHandler;
import maci.ScanCallbackHandler;

/**
 * BLE 客户端连接助手
 * 主要功能：
 * 1. 维护连接状态（IDLE / CONNECTING / CONNECTED / DISCONNECTING 状态机）
 * 2. 扫描 BLE 设备
 * 3. 管理 BluetoothGatt 客户端
 */
@SuppressLint("MissingPermission")
public final class BluetoothClientHelper {

    /**
     * Single shared instance; every field below is state that all callers of this helper share.
     */
    public static final BluetoothClientHelper instance = new BluetoothClientHelper();


    /**
     * Set only once an attempt wins the IDLE → CONNECTING switch, and cleared on every teardown
     * path, so it names the device of the current or pending connection.
     */
    public volatile BluetoothDevice device;
    /**
     * Starts at 20 and is put back to 20 on every teardown, so a new connection never inherits the
     * previous one's value.
     */
    public int payloadSize = 20;
    /**
     * Written only through setConnected() and the teardown paths; connect() reads it to decide
     * whether a DISCONNECTING state is stale.
     */
    public boolean connected = false;
    /**
     * Holds the client returned by connectGatt(); after a teardown it is always closed and set to
     * null, so a non-null value means an open client.
     */
    public BluetoothGatt gatt;

    // BLE 扫描器
    public BluetoothLeScanner scanner;
    /**
     * 扫描回调
     */
    public final ScanCallbackHandler scanCallback = new ScanCallbackHandler();

    /**
     * True between a successful startScan() and the next stopScan(); while true, startScan() only
     * adds listeners.
     */
    public boolean scanning = false;


    //Bluetooth GATT 事件处理 事件回调处理
    public final GattCallbackHandler gattCallback = new GattCallbackHandler();

    // 连接状态机
    public final AtomicReference<ConnectionState> state =
            new AtomicReference<>(ConnectionState.IDLE);

    /**
     * Bound to the main looper, so delayed reconnects and the connect timeout run on the main
     * thread.
     */
    public final android.os.Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 连接普通服务端
     */
    public void connect(BluetoothDevice newDevice) {

        // Returns quietly when there is no device, no context or a missing runtime permission; no
        // callback is notified in that case.
        if (newDevice == null || !hasRequiredPermissions()) return;
        LogUtil.logInfo("BluetoothClientHelper connect request: " + newDevice.getAddress());
        // A single snapshot of the state drives the checks below; the compare-and-set further down
        // is what actually claims the attempt.
        ConnectionState st = state.get();

        if (st == ConnectionState.CONNECTING) {
            LogUtil.logInfo("BluetoothClientHelper connect ignored: already CONNECTING");
            return;
        }

        // DISCONNECTING with no open gatt or no live link is treated as stale and reset to IDLE,
        // so the request can still pass the compare-and-set below.
        if (st == ConnectionState.DISCONNECTING) {

            LogUtil.logError("isConnected : gatt：" + gatt + " connected:" + connected);
            if (gatt == null || !connected) {
                state.set(ConnectionState.IDLE);
            } else {
                LogUtil.logInfo("BluetoothClientHelper connect ignored: DISCONNECTING");
                return;
            }
        }

        // A request for a different device while connected tears down the current link (BY_USER,
        // which clears the failure count) and retries after 1000 ms.
        if (st == ConnectionState.CONNECTED) {
            if (device != null && newDevice.getAddress().equals(device.getAddress())) {
                LogUtil.logInfo("BluetoothClientHelper connect ignored: same device already CONNECTED");
                return;
            }
            LogUtil.logInfo("BluetoothClientHelper different device, disconnect first then reconnect");
            disconnect(DisconnectReasonEnum.BY_USER);
            connectDelayed(newDevice, 1000);
            return;
        }

        // 指数退避重试冷却
        if (consecutiveFailures > 0) {
            // The wait doubles with each failure and is capped at 16000 ms: 1 → 1000, 3 → 4000, 5
            // or more → 16000. For example, with 3 failures and a teardown 1500 ms ago, the
            // request is re-posted in 2500 ms.
            long backoff = (long) (1000 * Math.pow(2, consecutiveFailures - 1));
            if (backoff > 16000) backoff = 16000;
            long sinceLastAttempt = System.currentTimeMillis() - lastAttemptTime;
            if (sinceLastAttempt < backoff) {
                long waitTime = backoff - sinceLastAttempt;
                LogUtil.logInfo("BluetoothClientHelper connect deferred: backoff " + backoff + "ms, wait " + waitTime + "ms, failures=" + consecutiveFailures);
                connectDelayed(newDevice, waitTime);
                return;
            }
        }

        // 防抖动: 距离上次尝试至少间隔 1 秒
        if (lastAttemptTime > 0) {
            // Even with no failures, an attempt within 1000 ms of the last teardown is deferred; a
            // teardown 400 ms ago gives a 600 ms wait. lastAttemptTime stays 0 until the first
            // teardown, so the first attempt is never delayed.
            long sinceLastAttempt = System.currentTimeMillis() - lastAttemptTime;
            if (sinceLastAttempt < 1000) {
                long waitTime = 1000 - sinceLastAttempt;
                LogUtil.logInfo("BluetoothClientHelper connect deferred: cooldown " + waitTime + "ms");
                connectDelayed(newDevice, waitTime);
                return;
            }
        }

        // Only the caller that switches IDLE to CONNECTING goes on; a concurrent call or an
        // unexpected state ends here.
        if (!state.compareAndSet(ConnectionState.IDLE, ConnectionState.CONNECTING)) {
            LogUtil.logInfo("BluetoothClientHelper connect CAS failed, state=" + state.get());
            return; // 不是 IDLE，拒绝连接
        }

        // Listeners hear onConnecting before the context check, so a missing context gives them
        // onConnecting followed by a BY_SYSTEM disconnect.
        this.device = newDevice;

        for (BluetoothConnectCallback callback : ConnectCallbackRegistry.INSTANCE.callbacks) {
            callback.onConnecting(newDevice);
        }
        // Without a context the attempt is rolled back to IDLE by hand; the failure count and
        // lastAttemptTime are left unchanged.
        Context context = connection.ConnectionState.INSTANCE.context;
        if (context == null) {
            LogUtil.logError("BluetoothClientHelper connect failed: context null");
            gattCallback.notifyDisconnectReason(DisconnectReasonEnum.BY_SYSTEM);
            gattCallback.notifyConnectChange(newDevice, false);
            state.set(ConnectionState.IDLE);
            device = null;
            return;
        }

        // 设置连接超时看门狗
        handler.removeCallbacks(connectTimeoutRunnable);
        // The timeout is re-armed for each attempt; removing it first keeps only one pending at a
        // time.
        handler.postDelayed(connectTimeoutRunnable, CONNECT_TIMEOUT_MS);

        // 连接
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.O) {
            // Above API level 26 the overload with a Handler argument is called with null;
            // otherwise the five-argument overload is used. Both request LE transport on the 1M
            // PHY with autoConnect false.
            gatt = newDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, null);
        } else {
            gatt = newDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK);
        }
    }

    /**
     * 延迟重新连接的挂起任务
     */
    public Runnable pendingConnectRunnable;
    /**
     * Kept as one fixed instance so that handler.removeCallbacks() can find and cancel it.
     */
    public final Runnable connectTimeoutRunnable = this::onConnectTimeout;

    /**
     * Keeps at most one delayed reconnect: scheduling a new one cancels the previous one, so the
     * latest device and delay win.
     */
    public void connectDelayed(BluetoothDevice device, long delayMs) {
        // 取消之前的延迟任务
        if (pendingConnectRunnable != null) {
            handler.removeCallbacks(pendingConnectRunnable);
            pendingConnectRunnable = null;
        }
        pendingConnectRunnable = () -> {
            // The field is cleared before connect() runs, so a connect() that defers again can
            // store a new pending task without cancelling itself.
            pendingConnectRunnable = null;
            connect(device);
        };
        handler.postDelayed(pendingConnectRunnable, delayMs);
    }

    /**
     * 连接超时看门狗：强制重置到 IDLE
     */

    public void onConnectTimeout() {
        // A timeout counts as a failure before the reset, so the next connect() is held back by
        // the backoff.
        LogUtil.logError("BluetoothClientHelper connect timeout (" + CONNECT_TIMEOUT_MS + "ms), force reset");
        consecutiveFailures++;
        forceResetToIdle(DisconnectReasonEnum.BY_CONNECT_TIMEOUT);
    }

    /**
     * 获取特性特征值
     */

    public BluetoothGattCharacteristic getWriteCharacteristic() {
        // Returns null when there is no client or when the client does not yet expose the custom
        // service, for example before service discovery.
        if (gatt == null) return null;
        BluetoothGattService service = gatt.getService(BleUuids.customServiceUuid);
        if (service == null) return null;
        return service.getCharacteristic(BleUuids.customWriteUuid);
    }

    /**
     * 主动断开连接，并记录断开原因
     */
    public synchronized void disconnect(DisconnectReasonEnum resultCode) {
        // Synchronized on this instance, the same lock forceResetToIdle() takes, so the two
        // teardowns do not interleave.
        LogUtil.logInfo("BluetoothClientHelper disconnect reason:" + resultCode);
        ConnectionState st = state.get();
        // Nothing to tear down: already IDLE with no live link and no client. Listeners are not
        // notified in this case.
        if (st == ConnectionState.IDLE
                && !connected
                && gatt == null) {
            return; // 真正空闲，忽略
        }
        if (st == ConnectionState.DISCONNECTING) {
            LogUtil.logInfo("BluetoothClientHelper disconnect ignored: already DISCONNECTING");
            return;
        }

        // DISCONNECTING is set before the client is closed, so a setConnected(false) that arrives
        // during close skips its own cleanup and leaves it to the finally block.
        state.set(ConnectionState.DISCONNECTING);

        // 取消延迟重连
        if (pendingConnectRunnable != null) {
            handler.removeCallbacks(pendingConnectRunnable);
            pendingConnectRunnable = null;
        }
        // 取消连接超时看门狗
        handler.removeCallbacks(connectTimeoutRunnable);

        // 用户主动断开 / 蓝牙关闭: 重置失败计数，否则计为一次失败
        if (resultCode == DisconnectReasonEnum.BY_USER
                || resultCode == DisconnectReasonEnum.BT_DISABLE) {
            // A user disconnect or Bluetooth being turned off clears the backoff; any other reason
            // counts toward it.
            consecutiveFailures = 0;
        } else {
            consecutiveFailures++;
        }
        try {
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even if disconnect() or close() throws, so listeners are always told and the
            // state always ends in IDLE.
            gattCallback.notifyDisconnectReason(resultCode);
            gattCallback.notifyConnectChange(gatt != null ? gatt.getDevice() : null, false);
            connected = false;
            payloadSize = 20;
            gatt = null;
            device = null;

            // The teardown time starts the backoff and the 1-second cooldown for the next
            // connect().
            lastAttemptTime = System.currentTimeMillis();
            state.set(ConnectionState.IDLE);
        }
        LogUtil.logInfo("BluetoothClientHelper state -> IDLE, consecutiveFailures=" + consecutiveFailures);
    }

    /**
     * 更新连接状态；断开且不是主动断开时回到 IDLE
     */
    public void setConnected(boolean connected) {
        // Called with GATT link results. true arms nothing new and only confirms the link; false
        // cleans up only when no disconnect() is in progress.
        this.connected = connected;
        if (connected) {
            // 连接成功：重置失败计数
            handler.removeCallbacks(connectTimeoutRunnable);
            consecutiveFailures = 0;
            state.set(ConnectionState.CONNECTED);
            LogUtil.logInfo("BluetoothClientHelper state -> CONNECTED");
        } else {
            // 连接断开/失败：如果不是主动 DISCONNECTING 触发的，强制回到 IDLE
            if (state.get() != ConnectionState.DISCONNECTING) {
                // An unrequested drop or a failed attempt counts as a failure. Unlike
                // disconnect(), it sends no listener notifications and does not close gatt; it
                // only drops the reference.
                handler.removeCallbacks(connectTimeoutRunnable);
                consecutiveFailures++;
                gatt = null;
                payloadSize = 20;
                device = null;
                lastAttemptTime = System.currentTimeMillis();
                state.set(ConnectionState.IDLE);
                LogUtil.logInfo("BluetoothClientHelper setConnected(false) -> IDLE, failures=" + consecutiveFailures);
            }
        }
    }

    /**
     * 连接失败计数器（指数退避用）
     */
    public int consecutiveFailures = 0;
    /**
     * 上次连接尝试的时间戳，用于防抖
     */
    public volatile long lastAttemptTime = 0;
    /**
     * 连接超时时间
     */
    private static final long CONNECT_TIMEOUT_MS = 30000;

    // Forced reset to IDLE (safety net)
    private void forceResetToIdle(DisconnectReasonEnum resultCode) {
        // Same teardown as disconnect() but with no state checks and no change to the failure
        // count. It notifies with the stored device, and nothing here catches an exception from
        // disconnect() or close().
        synchronized (this) {
            // 取消挂起的连接任务
            if (pendingConnectRunnable != null) {
                handler.removeCallbacks(pendingConnectRunnable);
                pendingConnectRunnable = null;
            }
            // 取消连接超时看门狗
            handler.removeCallbacks(connectTimeoutRunnable);

            // 清理 GATT
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
            // 通知断开事件
            gattCallback.notifyDisconnectReason(resultCode);
            gattCallback.notifyConnectChange(device, false);
            // 状态统一收敛
            connected = false;
            gatt = null;
            payloadSize = 20;
            device = null;
            lastAttemptTime = System.currentTimeMillis();
            state.set(ConnectionState.IDLE);
            LogUtil.logInfo("BluetoothClientHelper forceResetToIdle reason:" + resultCode + " failures=" + consecutiveFailures);
        }
    }

    /**
     * 开始 BLE 扫描；已在扫描时只追加监听器
     */
    public void startScan(ScanBluetoothDeviceListener listener) {
        // When a scan is already running, the listener joins it and the scan settings stay as they
        // are.
        Log.e("BluetoothClientHelper", "scanBluetoothServer=" + scanning);
        if (!hasRequiredPermissions()) return;

        // The listener is added only when a scan is running or is about to start; if no scanner is
        // available, the call returns without registering it.
        if (scanning) {
            scanCallback.listeners.add(listener);
            return;
        }

        Context context = connection.ConnectionState.INSTANCE.context;
        if (context == null) return;

        BluetoothManager btm =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        if (btm == null) {
            return;
        }

        BluetoothAdapter adapter = btm.getAdapter();

        if (adapter == null) {
            return;
        }

        scanner = adapter.getBluetoothLeScanner();

        if (scanner == null) {
            return;
        }
        // The flag is set only after a scanner is obtained, so an early return leaves scanning
        // false and a later call can try again.
        scanning = true;
        scanCallback.paused = false;
        scanCallback.listeners.add(listener);

        // A single empty filter matches every advertisement; low-latency mode gives the fastest
        // results.
        ArrayList<ScanFilter> filters = new ArrayList<>(1);
        filters.add(new ScanFilter.Builder().build());
        scanner.startScan(
                filters,
                new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build(),
                scanCallback);
    }

    /**
     * Removes the listener and, if a scan is running, stops it for everyone; any remaining
     * listeners stay registered in scanCallback.
     */
    public void stopScan(ScanBluetoothDeviceListener listener) {
        Log.e("BluetoothClientHelper", "stopScanBluetoothServer=" + scanning);
        if (!scanning) {
            scanCallback.listeners.remove(listener);
            return;
        }

        scanning = false;

        scanCallback.paused = true;
        scanCallback.listeners.remove(listener);

        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        scanner = null;
    }


    /**
     * Returns false when no context is set, so connect() and startScan() both do nothing until a
     * context exists. Which permissions are checked depends on the API level, matching
     * requestPermissions().
     */
    @SuppressLint("InlinedApi")
    public static boolean hasRequiredPermissions() {
        Context context = connection.ConnectionState.INSTANCE.context;   // 用你的 context 来获取权限
        if (context == null) return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean scanGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
            boolean connectGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;

            return scanGranted && connectGranted;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean locationGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            return locationGranted;
        } else {
            // Android 9 及以下直接返回 true
            return true;
        }
    }

    /**
     * Requests the same set that hasRequiredPermissions() checks; below API level 29 nothing is
     * requested, because that check already returns true.
     */
    public static void requestPermissions(@NonNull Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT
                    },
                    requestCode);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10 - 11
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION
                    },
                    requestCode);
        }
    }
}
