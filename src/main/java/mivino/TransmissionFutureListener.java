package mivino;

import android.util.Log;

import com.lanbevel.wifi.transmission.task.job.FileUploadTask;
import com.lanbevel.wifi.transmission.task.job.RequestTransmissionTask;

import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.util.ArrayList;

import executor.TransmissionExecutor;
import obdatec.TransmissionChannel;
import welrovik.WifiLogger;

public abstract class TransmissionFutureListener implements GenericFutureListener {
    public final ArrayList groups = new ArrayList();
    public NioSocketChannel channel;

    public TransmissionFutureListener() {
        TransmissionChannel manager = TransmissionChannel.INSTANCE;
        manager.disconnect();
        manager.disconnect();
        manager.connection = this;
    }

    @Override
    public final void operationComplete(Future future) {
        String message = "operationComplete：" + future.isSuccess();
        Log.v("WifiTransmission", message);
        WifiLogger.log("INFO", message);
        if (future.isSuccess()) {
            TransmissionExecutor transmissionManager = TransmissionExecutor.instance;
            FileUploadTask transferJob = transmissionManager.currentJob;
            if (transferJob != null && transmissionManager.runningThread != null) {
                transferJob.retryCount = 0;
                transferJob.waiting = false;
                Log.v("WifiTransmission", "continue transmission");
                WifiLogger.log("INFO", "continue transmission");
            }
            RequestTransmissionTask waitingJob = transmissionManager.waitJob;
            if (waitingJob != null) {
                waitingJob.retryCount = 0;
                waitingJob.waiting = false;
            }
        } else if (future.cause() instanceof OutOfMemoryError) {
            System.gc();
        }
        if (!future.isSuccess() && future.cause() != null) {
            String errorMessage = "operationComplete：" + future.cause().getMessage();
            Log.v("WifiTransmission", errorMessage);
            WifiLogger.log("INFO", errorMessage);
        }
    }
}
