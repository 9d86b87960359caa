/*
 * Controls the socket side of the transfer, meaning the media list server and the client
 * connection, through the shared TransmissionChannel and TransmissionExecutor.
 */
package com.lanbevel.wifi.transmission.api.impl;

import com.lanbevel.wifi.transmission.task.job.ConnectTask;
import com.lanbevel.wifi.transmission.task.job.StartMediaListTask;

import executor.TransmissionExecutor;

import sdkapi.Api;

import java.net.InetAddress;
import java.net.UnknownHostException;

import obdatec.TransmissionChannel;

public class WifiChannelApi implements Api {

    public boolean isActive() {
        return TransmissionChannel.INSTANCE.isConnected();
    }

    public void startServer() {
        TransmissionExecutor.instance.submitTask(new StartMediaListTask());
    }

    public void connectServer(String host) {
        try {
            // The name is resolved on the caller's thread, so a hostname can block while it is
            // looked up.
            InetAddress address = InetAddress.getByName(host);
            TransmissionExecutor.instance.submitTask(new ConnectTask(address));
        } catch (UnknownHostException e) {
            // When the host cannot be resolved, no task is submitted and the failure surfaces
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    public void close() {
        // This is the same disconnect that WifiTransmissionSdk.release performs.
        TransmissionChannel.INSTANCE.disconnect();
    }
}
