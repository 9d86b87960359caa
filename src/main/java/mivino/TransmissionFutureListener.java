package mivino;

import android.content.Context;
import android.util.Log;

import com.lanbevel.wifi.transmission.task.job.TransferJob;
import com.lanbevel.wifi.transmission.task.job.WaitingJob;

import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.util.ArrayList;

import welrovik.WifiLogger;
import manager.TransmissionManager;
import status.ChannelStatusManager;

public abstract class TransmissionFutureListener implements GenericFutureListener {
    public final ArrayList groups = new ArrayList();
    public NioSocketChannel channel;

    public TransmissionFutureListener() {
        ChannelStatusManager manager = ChannelStatusManager.instance;
        manager.reset();
        manager.reset();
        manager.listener = this;
    }

    @Override
    public final void operationComplete(Future future) {
        String str = "operationComplete：" + future.isSuccess();
        Context context = WifiLogger.context;
        Log.v("WifiTransmission", str);
        WifiLogger.log("INFO", str);
        if (future.isSuccess()) {
            TransmissionManager transmissionManager = TransmissionManager.instance;
            TransferJob transferJob = transmissionManager.transferJob;
            if (transferJob != null && transmissionManager.session != null) {
                transferJob.retryCount = 0;
                transferJob.paused = false;
                Log.v("WifiTransmission", "continue transmission");
                WifiLogger.log("INFO", "continue transmission");
            }
            WaitingJob waitingJob = transmissionManager.waitingJob;
            if (waitingJob != null) {
                waitingJob.progress = 0;
                waitingJob.waiting = false;
            }
        } else if (future.cause() instanceof OutOfMemoryError) {
            System.gc();
        }
        if (!future.isSuccess() && future.cause() != null) {
            String str2 = "operationComplete：" + future.cause().getMessage();
            Log.v("WifiTransmission", str2);
            WifiLogger.log("INFO", str2);
        }
    }
}
