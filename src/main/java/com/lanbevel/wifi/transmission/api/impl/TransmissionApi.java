/*
 * Exposes transfer operations that mostly wrap each request in a task and hand it to the shared
 * TransmissionExecutor. Listeners live in a static holder, so every instance sees the same list.
 * Ranged file requests share one RequestTransmissionTask stored in the executor's waitJob. The
 * first call creates and submits that task, and later calls only enqueue further ranges on it.
 */
package com.lanbevel.wifi.transmission.api.impl;

import com.lanbevel.wifi.transmission.callback.ITransmissionListener;
import com.lanbevel.wifi.transmission.data.MediaInfo;
import com.lanbevel.wifi.transmission.data.TransmissionFile;
import com.lanbevel.wifi.transmission.task.job.FileTransmissionStatusTask;
import com.lanbevel.wifi.transmission.task.job.FileUploadTask;
import com.lanbevel.wifi.transmission.task.job.RequestMediaListTask;
import com.lanbevel.wifi.transmission.task.job.RequestTransmissionTask;
import com.lanbevel.wifi.transmission.task.job.SendMediaListTask;
import com.lanbevel.wifi.transmission.task.job.StreamPacketTask;

import executor.TransmissionExecutor;

import sdkapi.Api;

import java.util.List;

import obdatec.TransmissionListenerHolder;

public class TransmissionApi implements Api {

    public void registerTransmissionListener(ITransmissionListener listener) {
        // A listener already in the list is ignored, so registering it twice still leads to one
        // notification.
        if (TransmissionListenerHolder.listeners.contains(listener)) {
            return;
        }
        TransmissionListenerHolder.listeners.add(listener);
    }

    public void unregisterTransmissionListener(ITransmissionListener listener) {
        // Removing a listener that was never registered does nothing to the list.
        TransmissionListenerHolder.listeners.remove(listener);
    }

    public void transmissionStream(int streamIndex, byte[] data) {
        // Each packet is queued as a separate task tagged with its stream index.
        TransmissionExecutor.instance.execute(new StreamPacketTask(streamIndex, data));
    }

    public void requestStopTransmission() {
        // Stop request queued like the other transfer tasks: status 2, which the peer's
        // TransmissionStatusHandler reports to its listeners as REMOTE_STOP_TRANSMISSION.
        TransmissionExecutor.instance.execute(new FileTransmissionStatusTask(2));
    }

    public void transmissionMediaList(List<MediaInfo> list) {
        TransmissionExecutor.instance.execute(new SendMediaListTask(list));
    }

    public void requestMediaList(short startId, short endId) {
        TransmissionExecutor.instance.execute(new RequestMediaListTask(startId, endId));
    }

    public void transmissionFile(TransmissionFile file) {
        // File uploads go through submitTask, while the small control messages above use execute.
        TransmissionExecutor.instance.submitTask(new FileUploadTask(file));
    }

    public void requestTransmissionFile(long offset, long length) {
        TransmissionExecutor executor = TransmissionExecutor.instance;
        RequestTransmissionTask fileTask = executor.waitJob;
        // Start a new file task only when none is running; otherwise hand the range to the running one
        if (fileTask == null) {
            RequestTransmissionTask newTask = new RequestTransmissionTask();
            executor.waitJob = newTask;
            // The first range is queued before submission so the task has work as soon as it
            // starts.
            newTask.enqueue(offset, length);
            executor.submitTask(newTask);
            return;
        }
        // For example, a first call with offset 0 and length 1024 creates and submits the task,
        // and a second call with offset 1024 and length 1024 only appends its range to that task.
        fileTask.enqueue(offset, length);
    }

    public void stopTransmissionFile() {
        // Stopping is delegated to the executor, and this method does not clear waitJob itself.
        TransmissionExecutor.instance.stopTransmission();
    }
}
