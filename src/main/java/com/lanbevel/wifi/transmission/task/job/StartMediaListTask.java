package com.lanbevel.wifi.transmission.task.job;

import mivino.TransmissionServer;
import transfer.TransmissionConfig;

public final class StartMediaListTask implements Runnable {

    /**
     * Starts a TransmissionServer on the configured TransmissionConfig.port from this task's thread.
     */
    @Override
    public final void run() {
        new TransmissionServer()
                .start(TransmissionConfig.port);
    }

}
