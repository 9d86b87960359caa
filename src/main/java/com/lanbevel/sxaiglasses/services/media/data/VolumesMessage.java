/*
 * Carries the three volume levels as one message: VolumesMessage passes a service type and an
 * immutable VolumeInfo to the Message base, and VolumeInfo holds the music, notification and call
 * volumes as final ints with getters only.
 */
package com.lanbevel.sxaiglasses.services.media.data;

import com.lanbevel.sxaiglasses.core.data.Message;

import java.io.Serializable;

/**
 * 媒体音量的消息对象
 */
public class VolumesMessage extends Message<VolumesMessage.VolumeInfo> implements Serializable {

    /**
     * svrType and data go straight to the Message constructor; no null check is done here.
     */
    public VolumesMessage(int svrType, VolumeInfo data) {
        super(svrType, data);
    }

    /**
     * 音量类型的音量信息
     */
    public static class VolumeInfo implements Serializable {

        /**
         * 音乐的音量
         */
        private final int music;
        /**
         * 通知的音量
         */
        private final int notification;
        /**
         * 电话的音量
         */
        private final int call;

        public VolumeInfo(int music, int notification, int call) {
            this.music = music;
            this.notification = notification;
            this.call = call;
        }

        public int getCall() {
            return call;
        }

        public int getMusic() {
            return music;
        }

        public int getNotification() {
            return notification;
        }

        @Override
        public String toString() {
            // Prints all three fields in declaration order, for example VolumeInfo{music=5,
            // notification=3, call=7}.
            return "VolumeInfo{" +
                    "music=" + music +
                    ", notification=" + notification +
                    ", call=" + call +
                    '}';
        }
    }

}
