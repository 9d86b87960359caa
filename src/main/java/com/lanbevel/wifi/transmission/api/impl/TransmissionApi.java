package com.lanbevel.wifi.transmission.api.impl;

import com.lanbevel.wifi.transmission.callback.ITransmissionListener;
import com.lanbevel.wifi.transmission.data.MediaInfo;
import com.lanbevel.wifi.transmission.data.TransmissionFile;
import com.lanbevel.wifi.transmission.task.job.MediaListRequestTask;
import com.lanbevel.wifi.transmission.task.job.StopTransmissionTask;
import com.lanbevel.wifi.transmission.task.job.StreamPacketTask;
import com.lanbevel.wifi.transmission.task.job.TransmissionFileTask;
import com.lanbevel.wifi.transmission.task.job.TransmitFileTask;
import com.lanbevel.wifi.transmission.task.job.TransmitMediaListTask;

import executor.TransmissionExecutor;

import sdkapi.Api;

import java.util.List;

import obdatec.TransmissionListenerHolder;

/**
 * File, stream and media-list transfer calls, each queued on the shared TransmissionExecutor.
 */
public class TransmissionApi implements Api {

    public void registerTransmissionListener(ITransmissionListener listener) {
        // Registering the same listener twice has no effect.
        if (TransmissionListenerHolder.listeners.contains(listener)) {
            return;
        }
        TransmissionListenerHolder.listeners.add(listener);
    }

    public void unregisterTransmissionListener(ITransmissionListener listener) {
        TransmissionListenerHolder.listeners.remove(listener);
    }

    public void transmissionStream(int streamIndex, byte[] data) {
        TransmissionExecutor.instance.execute(new StreamPacketTask(streamIndex, data));
    }

    public void requestStopTransmission() {
        // Stop request queued like the other transfer tasks.
        TransmissionExecutor.instance.execute(new StopTransmissionTask(1));
    }

    public void transmissionMediaList(List<MediaInfo> list) {
        TransmissionExecutor.instance.execute(new TransmitMediaListTask(list));
    }

    /**
     * Ids are shorts, so each bound is limited to the short range.
     */
    public void requestMediaList(short startId, short endId) {
        TransmissionExecutor.instance.execute(new MediaListRequestTask(startId, endId));
    }

    public void transmissionFile(TransmissionFile file) {
        // Submitted rather than executed, unlike the stream and list tasks.
        TransmissionExecutor.instance.submitTask(new TransmitFileTask(file));
    }

    public void requestTransmissionFile(long offset, long length) {
        TransmissionExecutor executor = TransmissionExecutor.instance;
        TransmissionFileTask fileTask = executor.fileTask;
        // Start a new file task only when none is running; otherwise hand the range to the running one
        if (fileTask == null) {
            TransmissionFileTask newTask = new TransmissionFileTask();
            // Stored before submission, so a call arriving meanwhile adds its range to this task
            // instead of starting a second one.
            executor.fileTask = newTask;
            // The range is set before the task runs, so it starts with work queued.
            newTask.requestRange(offset, length);
            executor.submitTask(newTask);
            return;
        }
        fileTask.requestRange(offset, length);
    }

    public void stopTransmissionFile() {
        TransmissionExecutor.instance.stopCurrent();
    }
}
