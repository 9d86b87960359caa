/*
 * Sets up and tears down the shared Wi-Fi transfer state held in static registries and singletons.
 * init must run before geApi, because it creates the list of API objects that geApi indexes and
 * fills TransmissionConfig with directories, the protocol flag and optional tuning values. release
 * unregisters the P2P helper's receiver, closes it and disconnects the transmission channel.
 */
package com.lanbevel.wifi.transmission;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.lanbevel.wifi.transmission.api.impl.TransmissionApi;
import com.lanbevel.wifi.transmission.api.impl.WifiChannelApi;
import com.lanbevel.wifi.transmission.api.impl.WifiP2PChannelApi;
import com.lanbevel.wifi.transmission.data.ApiEnum;
import com.lanbevel.wifi.transmission.data.InitParams;

import sdkapi.Api;

import java.io.File;
import java.util.ArrayList;

import manager.ApiRegistry;
import obdatec.TransmissionChannel;
import obdatec.WifiP2pHelper;

import welrovik.WifiLogger;

import config.Constants;
import transfer.TransmissionConfig;

public class WifiTransmissionSdk {

    public static <T extends Api> T geApi(ApiEnum type) {
        // The element is looked up by list position and cast without a check, so asking for a type
        // that differs from the stored object fails with ClassCastException at the caller.
        return (T) ApiRegistry.apis.get(type.type);
    }

    public static void init(Context context, InitParams params) {
        WifiP2pHelper.INSTANCE.init(context);

        // This replaces any earlier list, so calling init again discards the previously registered
        // API objects.
        ApiRegistry.apis = new ArrayList<>(ApiEnum.values().length);
        // geApi reads by index, so this add order must line up with each ApiEnum type value.
        ApiRegistry.apis.add(new WifiP2PChannelApi());
        ApiRegistry.apis.add(new WifiChannelApi());
        ApiRegistry.apis.add(new TransmissionApi());

        if (params.getDownloadDir() != null) {
            TransmissionConfig.token = params.getDownloadDir();
        } else {
            TransmissionConfig.token = context.getExternalCacheDir().getAbsolutePath();
        }
        // The file and pack directories both point at the same root chosen above.
        Constants.fileDirectory = Constants.packDirectory = TransmissionConfig.token;
        TransmissionConfig.externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        TransmissionConfig.coverDir = TransmissionConfig.token + File.separator + "cover";
        TransmissionConfig.useOldAgreement = params.isUseOldAgreement();

        File file = new File(TransmissionConfig.coverDir);
        // The returned value is ignored, and an existing directory leaves this as a no-op.
        file.mkdirs();

        // A value of 0 means the field was not set, so the existing default in TransmissionConfig
        // is kept.
        if (params.getPort() != 0) {
            TransmissionConfig.port = params.getPort();
        }
        if (params.getThreadCount() != 0) {
            TransmissionConfig.threadCount = params.getThreadCount();
        }
        if (params.getBufferSize() != 0) {
            TransmissionConfig.bufferSize = params.getBufferSize();
        }

        WifiLogger.context = context;
    }

    public static void release() {
        WifiP2pHelper wifiManager = WifiP2pHelper.INSTANCE;
        try {
            // A failure here is only logged, so the channel disconnect below still runs.
            wifiManager.context.unregisterReceiver(wifiManager.receiver);
            wifiManager.close();
        } catch (Exception e) {
            Log.e("P2PWifiManager", "release error:" + e.getMessage());
        }
        TransmissionChannel.INSTANCE.disconnect();
    }
}
