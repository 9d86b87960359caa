/*
 * Carries the media counts reported for a one-tap export as an immutable, serializable payload.
 * ExportMediaDataTaskHolder parses the counts from the incoming bytes, builds a MediaData and
 * wraps it here with the command id. MediaTransmissionWorker.exportMediaDataToPhone declares
 * MediaData as its result type.
 */
package com.lanbevel.sxaiglasses.services.mediatransmission.data;

import com.lanbevel.sxaiglasses.core.data.Message;

import java.io.Serializable;

public class ExportMediaDataMessage extends Message<ExportMediaDataMessage.MediaData> implements Serializable {

    /**
     * cmdId is passed through unchanged; the holder passes the id of the command it parsed.
     */
    public ExportMediaDataMessage(int cmdId, MediaData content) {
        super(cmdId, content);
    }

    /**
     * 多媒体数据类
     */
    public static class MediaData implements Serializable {
        /**
         * 媒体总数量
         */
        private final int allCount;
        /**
         * 图片数量
         */
        private final int imageCount;
        /**
         * 视频数量
         */
        private final int videoCount;
        /**
         * 语音数量
         */
        private final int audioCount;

        /**
         * Values are stored exactly as given, with no check that allCount equals the sum of the
         * other three; for example, input 10;4;3;3 gives allCount 10, imageCount 4, videoCount 3
         * and audioCount 3.
         */
        public MediaData(int allCount, int imageCount, int videoCount, int audioCount) {
            this.allCount = allCount;
            this.imageCount = imageCount;
            this.videoCount = videoCount;
            this.audioCount = audioCount;
        }

        public int getAllCount() {
            return allCount;
        }

        public int getImageCount() {
            return imageCount;
        }

        public int getVideoCount() {
            return videoCount;
        }

        public int getAudioCount() {
            return audioCount;
        }

        @Override
        public String toString() {
            return "MediaData{" +
                    "allCount=" + allCount +
                    ", imageCount=" + imageCount +
                    ", videoCount=" + videoCount +
                    ", audioCount=" + audioCount +
                    '}';
        }
    }
}
