package com.lanbevel.wifi.transmission.task.job;

import config.TransmissionConfig;
import tcp.TcpServer;

public final class StartMediaListTask implements Runnable {

    /**
     * Starts a TcpServer on the configured TransmissionConfig.port from this task's thread.
     */
    @Override
    public final void run() {
        new TcpServer()
                .start(TransmissionConfig.port);
    }

}
