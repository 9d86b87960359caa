/*
 * Builds the requests of the media service. Each public method picks a MediaCmdEnum id, encodes
 * its arguments into a byte payload or passes null, and hands both to createRequest. The returned
 * IRequest is typed with the result the caller expects. The three finish methods call
 * createSubscribeDataRequest instead and build no payload. The holder classes branch on these same
 * ids when decoding reply payloads, most of them from the first byte.
 */
package com.lanbevel.sxaiglasses.services.media.worker;

import com.lanbevel.sxaiglasses.core.worker.impl.BaseServiceWorker;
import com.lanbevel.sxaiglasses.looper.request.IRequest;
import com.lanbevel.sxaiglasses.services.media.data.MediaCmdEnum;
import com.lanbevel.sxaiglasses.services.media.data.VolumesMessage;

import pritatix.ByteConverter;

public class MediaServiceWorker extends BaseServiceWorker {

    /**
     * No payload is sent. StreamingTaskHolder reads this id's reply as UTF-8 text and turns a null
     * reply into an empty string.
     */
    public IRequest<String> getStreamingUrl() {
        return createRequest(MediaCmdEnum.GET_STREAMING_URL.cmdId, null);
    }

    public IRequest<Boolean> setVolumes(int volumeUp, int volumeDown, int defaultVolume) {
        // The arguments are joined as comma text, so (8, 2, 5) becomes "8,2,5". This is the same
        // three-field order that VolumeSettingTaskHolder splits when reading volumes.
        String volume = volumeUp + "," + volumeDown + "," + defaultVolume;
        return createRequest(MediaCmdEnum.SET_VOLUMES.cmdId, string2Bytes(volume));
    }

    public IRequest<VolumesMessage.VolumeInfo> getVolumes() {
        // VolumeSettingTaskHolder parses this reply's comma text into a VolumeInfo. Short or empty
        // data yields the Integer 0 there instead.
        return createRequest(MediaCmdEnum.GET_VOLUMES.cmdId, null);
    }

    public IRequest<Integer> increaseVolume() {
        // Increase and reduce share one id and differ only in the payload value: 1 here and 0 for
        // reduce.
        return createRequest(MediaCmdEnum.INCREASE_OR_REDUCE_VOLUME.cmdId, int2Bytes(1));
    }

    public IRequest<Integer> reduceVolume() {
        return createRequest(MediaCmdEnum.INCREASE_OR_REDUCE_VOLUME.cmdId, int2Bytes(0));
    }

    public IRequest<Integer> takePictures() {
        return createRequest(MediaCmdEnum.TAKE_PICTURES.cmdId, null);
    }

    public IRequest<Integer> subscribeTakePicturesFinish() {
        // Subscribes to the finish notice instead of sending a one-shot command, so no payload is
        // built.
        return createSubscribeDataRequest(MediaCmdEnum.TAKE_PICTURES_FINISH.cmdId);
    }

    public IRequest<Integer> getTakePhotoStatus() {
        return createRequest(MediaCmdEnum.GET_TAKE_PHOTO_STATUS.cmdId, null);
    }

    public IRequest<Integer> setPicturesScale(int scale) {
        return createRequest(MediaCmdEnum.SET_PICTURES_SCALE.cmdId, int2Bytes(scale));
    }

    public IRequest<Integer> getPicturesScale() {
        return createRequest(MediaCmdEnum.GET_PICTURES_SCALE.cmdId, null);
    }

    public IRequest<Integer> setPhotoPackEnable(boolean isEnable) {
        // The flag travels as 1 or 0. PackTaskHolder returns the reply to this id as its first
        // byte in an Integer.
        return createRequest(MediaCmdEnum.SET_PHOTO_PACK_ENABLE_STATUS.cmdId, int2Bytes(isEnable ? 1 : 0));
    }

    public IRequest<Boolean> getPhotoPackEnable() {
        // PackTaskHolder reports this reply as true only when its first byte is 1.
        return createRequest(MediaCmdEnum.GET_PHOTO_PACK_ENABLE_STATUS.cmdId, null);
    }

    public IRequest<Integer> deletePictures(long path) {
        // The long argument goes through ByteConverter.longToBytes, while int arguments in this
        // class go through int2Bytes.
        return createRequest(MediaCmdEnum.DELETE_PICTURES.cmdId, ByteConverter.longToBytes(path));
    }

    public IRequest<Integer> setVideoScale(int scale) {
        return createRequest(MediaCmdEnum.SET_VIDEO_SCALE.cmdId, int2Bytes(scale));
    }

    public IRequest<Integer> getVideoScale() {
        return createRequest(MediaCmdEnum.GET_VIDEO_SCALE.cmdId, null);
    }

    public IRequest<Integer> recordVideo() {
        return createRequest(MediaCmdEnum.RECORD_VIDEO.cmdId, null);
    }

    public IRequest<Integer> subscribeRecordVideoFinish() {
        return createSubscribeDataRequest(MediaCmdEnum.RECORD_VIDEO_FINISH.cmdId);
    }

    public IRequest<Integer> getVideoRecordStatus() {
        return createRequest(MediaCmdEnum.GET_VIDEO_RECORD_STATUS.cmdId, null);
    }

    public IRequest<Integer> setRecordVideoMaxDuration(int second) {
        // The duration in seconds goes through int2Bytes. VideoSettingTaskHolder decodes the reply
        // to this id from one signed byte.
        return createRequest(MediaCmdEnum.SET_RECORD_VIDEO_MAX_DURATION.cmdId, int2Bytes(second));
    }

    public IRequest<Integer> getRecordVideoMaxDuration() {
        return createRequest(MediaCmdEnum.GET_RECORD_VIDEO_MAX_DURATION.cmdId, null);
    }

    public IRequest<Boolean> enableStreaming(boolean isEnable) {
        // Enable maps to 1 and disable to 0. StreamingTaskHolder reports the reply as true only
        // when its first byte is 0.
        return createRequest(MediaCmdEnum.ENABLE_STREAMING.cmdId, int2Bytes(isEnable ? 1 : 0));
    }

    public IRequest<Integer> deleteVideo(long createAt) {
        return createRequest(MediaCmdEnum.DELETE_VIDEO.cmdId, ByteConverter.longToBytes(createAt));
    }

    public IRequest<Integer> setAudioMode(int mode) {
        return createRequest(MediaCmdEnum.SET_AUDIO_MODE.cmdId, int2Bytes(mode));
    }

    public IRequest<Integer> getAudioMode() {
        return createRequest(MediaCmdEnum.GET_AUDIO_MODE.cmdId, null);
    }

    public IRequest<Integer> startOrStopRecordAudio(boolean isStart) {
        // Start sends 1 and stop sends 0 on the same id.
        return createRequest(MediaCmdEnum.RECORD_AUDIO.cmdId, int2Bytes(isStart ? 1 : 0));
    }

    public IRequest<Integer> subscribeRecordAudioFinish() {
        return createSubscribeDataRequest(MediaCmdEnum.RECORD_AUDIO_FINISH.cmdId);
    }

    public IRequest<Integer> getAudioRecordStatus() {
        return createRequest(MediaCmdEnum.GET_AUDIO_RECORD_STATUS.cmdId, null);
    }

    public IRequest<Integer> deleteAudio(long createAt) {
        return createRequest(MediaCmdEnum.DELETE_AUDIO.cmdId, ByteConverter.longToBytes(createAt));
    }
}
