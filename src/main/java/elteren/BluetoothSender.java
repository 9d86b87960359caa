/*
 * Writes a command's bytes to the Bluetooth GATT write characteristic, retrying inside one send
 * call until a write is accepted or confirmed. Each pass looks up the Bluetooth server's worker
 * through ServerRegistry. It fails fast if the link is down, the characteristic is missing or
 * tryCount has passed 50. Otherwise it writes and, when needed, waits in the inherited
 * waitForResponse for the sendSuccess callback. tryCount is inherited state that sendMsg resets to
 * zero once send returns.
 */
package elteren;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.os.SystemClock;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.data.ServerTypeEnum;
import com.lanbevel.sxaiglasses.core.server.IServer;
import com.lanbevel.sxaiglasses.core.server.impl.BaseServer;
import com.lanbevel.sxaiglasses.servers.bluetooth.BluetoothServer;
import com.lanbevel.sxaiglasses.servers.bluetooth.worker.BluetoothServerWorker;

import java.util.ArrayList;

import observer.ServerObserverManager;
import pritatix.LogUtil;
import sendconfig.BleSendConfig;
import server.ServerRegistry;

public final class BluetoothSender extends BaseSender {
    @Override
    public final int getSenderType() {
        return ServerTypeEnum.BLUETOOTH.value;
    }

    public BluetoothSender() {
        // 注册为观察者，先移除避免重复添加
        ServerObserverManager registry = ServerObserverManager.INSTANCE;
        registry.observers.remove(this);
        registry.observers.add(this);
    }

    @Override
    public final boolean send(Cmd cmd, byte[] data) {
        int requestType;
        int responseTimeoutCount = 0;
        boolean skipWait = false; // 默认每次都等回调
        // startTime is taken once for all retries, so the logged totalTime includes every wait,
        // sleep and the pause after success.
        long startTime = System.currentTimeMillis();
        while (true) {
            // The server list is indexed by the Bluetooth type value. The worker, GATT and
            // characteristic are fetched again on each pass, so every retry uses the worker's
            // current ones.
            ArrayList servers = ServerRegistry.INSTANCE.servers;
            BaseServer server = (BluetoothServer) (servers == null ? null
                    : (IServer) servers.get(ServerTypeEnum.BLUETOOTH.value));
            BluetoothServerWorker worker = (BluetoothServerWorker) server.getWorker();

            BluetoothGatt gatt = worker.getGatt();

            BluetoothGattCharacteristic writeCharacteristic = worker.getWriteCharacteristic();

            if (!worker.connected()) {
                LogUtil.logInfo("send fail: gatt is disconnect");
                return false;
            }

            if (writeCharacteristic == null) {
                LogUtil.logInfo("send fail: gatt down");
                return false;
            }

            // tryCount rises by one for each rejected write or unconfirmed DEFAULT write, so a
            // command gets at most 51 attempts (tryCount 0 through 50), each failure followed by a
            // 50 ms sleep.
            if (tryCount > 50) {
                LogUtil.logInfo("send fail: try count unit max");
                return false;
            }

            // Cleared before every write so that a confirmation left over from an earlier write or
            // command is not taken as confirming this one.
            writeSuccess = false;

            // A characteristic that allows write-without-response is written that way; otherwise
            // the acknowledged default write type is used.
            if ((writeCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                requestType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
            } else {
                requestType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
            }

            int writeStatus;
            // From Android 13 the write call takes the value directly and returns a status code.
            // Older releases set the type and value on the characteristic and return a boolean,
            // which is mapped here to GATT_SUCCESS or GATT_FAILURE so that one check below covers
            // both.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                writeStatus = gatt.writeCharacteristic(writeCharacteristic, data, requestType);
            } else {
                writeCharacteristic.setWriteType(requestType);
                writeCharacteristic.setValue(data);
                writeStatus = gatt.writeCharacteristic(writeCharacteristic)
                        ? BluetoothGatt.GATT_SUCCESS
                        : BluetoothGatt.GATT_FAILURE;
            }

            // A rejected write is retried with the same data after 50 ms.
            if (writeStatus != BluetoothGatt.GATT_SUCCESS) {
                LogUtil.logInfo("ble write busy, sleep and retry, tryCount=" + tryCount);
                SystemClock.sleep(50L);
                tryCount++;
                continue;
            }

            if (requestType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
                if (!skipWait) {
                    waitForResponse();
                    if (writeSuccess) {
                        int interval = BleSendConfig.INSTANCE.intervalMs;
                        // A negative intervalMs turns off the pause after a confirmed write; with
                        // intervalMs 20 the call returns about 20 ms after the callback.
                        if (interval >= 0) {
                            SystemClock.sleep(interval);
                        }
                        long totalTime = System.currentTimeMillis() - startTime;
                        LogUtil.logInfo("ble write NO_RESPONSE success cmd=0x" +
                                String.format("%04X", cmd.getCmdId()) +
                                " tryCount=" + tryCount +
                                " sendInterval=" + interval + "ms" +
                                " totalTime=" + totalTime + "ms");
                        return true;
                    }
                    // 等待超时，可能是设备不支持 write 回调
                    responseTimeoutCount++;
                    LogUtil.logInfo("ble write NO_RESPONSE timeout, noResponseTimeoutCount=" + responseTimeoutCount + " tryCount=" + tryCount);

                    // 前 2 次超时后，跳过 waitThread
                    if (responseTimeoutCount >= 2) {
                        LogUtil.logInfo("ble write NO_RESPONSE skip waitThread, device may not support callback");
                        // skipWait is local, so every call to send again pays its own 100 ms
                        // wait.
                        skipWait = true;
                    }

                    // 本次超时，写入已被接受，sleep 后返回
                    SystemClock.sleep(50L);
                    // The write was already accepted, so the same data is not written again.
                    tryCount++;
                    return true;
                } else {
                    // 已跳过等待，直接 sleep 后发下一条
                    int interval = BleSendConfig.INSTANCE.intervalMs;
                    // On this path a negative intervalMs falls back to a fixed 3 ms pause instead
                    // of none, so writes made without waiting stay spaced apart.
                    SystemClock.sleep(interval >= 0 ? interval : 3L);
                    long totalTime = System.currentTimeMillis() - startTime;
                    LogUtil.logInfo("ble write NO_RESPONSE skipWait success cmd=0x" +
                            String.format("%04X", cmd.getCmdId()) +
                            " tryCount=" + tryCount +
                            " sendInterval=" + interval + "ms" +
                            " totalTime=" + totalTime + "ms");
                    return true;
                }
            } else {
                // 等待写入成功回调
                waitForResponse();
                if (writeSuccess) {
                    int interval = BleSendConfig.INSTANCE.intervalMs;
                    if (interval >= 0) {
                        SystemClock.sleep(interval);
                    }
                    long totalTime = System.currentTimeMillis() - startTime;
                    LogUtil.logInfo("ble write DEFAULT success cmd=0x" +
                            String.format("%04X", cmd.getCmdId()) +
                            " tryCount=" + tryCount +
                            " sendInterval=" + interval + "ms" +
                            " totalTime=" + totalTime + "ms");
                    return true;
                }

                // Unlike the NO_RESPONSE path, an unconfirmed DEFAULT write loops back and writes
                // the data again. Each such attempt costs up to about 150 ms: a 100 ms wait plus a
                // 50 ms sleep.
                LogUtil.logInfo("ble write DEFAULT timeout, sleep and retry, tryCount=" + tryCount);
                SystemClock.sleep(50L);
                tryCount++;
            }
        }
    }
}
