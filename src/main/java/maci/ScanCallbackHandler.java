/*
 * Turns BLE scan results into BluetoothScanResult objects and hands them to every registered
 * ScanBluetoothDeviceListener, dropping results while paused is true. Single and batch results
 * both go through handleScanResult. It keeps a result only if its service data carries a non-empty
 * serial number under the custom service UUID, then takes the pair status, name and phone ID from
 * the same advertisement. Scan failures are passed to the listeners with the error code.
 */
package maci;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;

import com.lanbevel.sxaiglasses.servers.bluetooth.callback.ScanBluetoothDeviceListener;
import com.lanbevel.sxaiglasses.servers.bluetooth.data.BluetoothScanResult;
import com.lanbevel.sxaiglasses.servers.bluetooth.data.PairStatusEnum;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import juejin.BleUuids;

public final class ScanCallbackHandler extends ScanCallback {
    public final CopyOnWriteArrayList<ScanBluetoothDeviceListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * While true, results are dropped before any parsing, but scan failures still reach the
     * listeners.
     */
    public boolean paused = false;

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        handleScanResult(result);
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        for (ScanResult result : results) {
            handleScanResult(result);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        Log.e("SxAiGlassesSdk", "scan ble fail:" + errorCode);
        for (ScanBluetoothDeviceListener listener : listeners) {
            listener.onScanFail(errorCode);
        }
    }

    public void handleScanResult(ScanResult result) {
        if (paused) {
            return;
        }
        BluetoothScanResult device = null;
        if (result != null) {
            device = new BluetoothScanResult();
            ScanRecord scanRecord = result.getScanRecord();
            // && binds tighter than ||, so a result passes if it carries service data under the
            // CCCD UUID or if the device has a non-empty name.
            boolean filterOurDevice = scanRecord != null && scanRecord.getServiceData() != null
                    && scanRecord.getServiceData().get(new ParcelUuid(BleUuids.clientConfigDescriptorUuid)) != null
                    || !TextUtils.isEmpty(result.getDevice().getName());
            if (filterOurDevice) {
                String sn = "";
                if (scanRecord != null && scanRecord.getServiceData() != null) {
                    byte[] snByte = scanRecord.getServiceData().get(new ParcelUuid(BleUuids.customServiceUuid));
                    if (snByte != null && snByte.length > 0) sn = new String(snByte, StandardCharsets.UTF_8);
                }
                // A result without a serial number is dropped even if it passed the filter above.
                if (!sn.isEmpty()) {
                    device.setGlassesSn(sn);
                    // The last character of the SN carries the pair status
                    char statusChar = sn.charAt(sn.length() - 1);
                    boolean hasStatus = Character.isDigit(statusChar);
                    // For example, an SN ending in "2" gives status 2; a non-digit last character
                    // sets length to 0 below, so the loop is skipped and NOT_PAIR stays.
                    int status = hasStatus ? Character.digit(statusChar, 10) : 0;
                    PairStatusEnum pairStatusEnum = PairStatusEnum.NOT_PAIR;
                    PairStatusEnum[] values = PairStatusEnum.values();
                    int length = hasStatus ? values.length : 0;
                    int i = 0;
                    while (true) {
                        if (i >= length) {
                            break;
                        }
                        PairStatusEnum candidate = values[i];
                        // The first enum value whose status matches wins; if none matches,
                        // NOT_PAIR stays.
                        if (candidate.status == status) {
                            pairStatusEnum = candidate;
                            break;
                        }
                        i++;
                    }
                    device.setPairStatus(pairStatusEnum);
                    String name = result.getDevice().getName();
                    // The advertised device name takes precedence over the name carried in service
                    // data.
                    if (name != null && !name.isEmpty()) {
                        device.setGlassesName(name);
                    } else if (scanRecord != null && scanRecord.getServiceData() != null) {
                        byte[] nameByte = scanRecord.getServiceData().get(new ParcelUuid(BleUuids.clientConfigDescriptorUuid));
                        if (nameByte != null && nameByte.length > 0) {
                            String nameText = new String(nameByte, StandardCharsets.UTF_8);
                            // The first character is a phone-status digit; a non-digit counts as
                            // 0.
                            int phoneStatus = Character.isDigit(nameText.charAt(0)) ? Integer.parseInt(String.valueOf(nameText.charAt(0))) : 0;
                            // With status 0 or fewer than 17 characters, everything after the
                            // first character is the name. Otherwise characters 1 to 16 form a
                            // 16-character phone ID and the rest is the name; for example, "1"
                            // followed by 16 ID characters and then "G" gives the name "G".
                            if (phoneStatus == 0 || nameText.length() < 17) {
                                device.setGlassesName(nameText.substring(1));
                            } else {
                                device.setPhoneId(nameText.substring(1, 17));
                                device.setGlassesName(nameText.substring(17));
                            }
                        }
                    }
                    device.setDevice(result.getDevice());
                } else {
                    device = null;
                }
            } else {
                device = null;
            }
        }
        // device is null here when there was no result, the filter rejected it, or it had no SN.
        if (device != null) {
            for (ScanBluetoothDeviceListener listener : listeners) {
                listener.onScanResult(device);
            }
        }
    }
}
