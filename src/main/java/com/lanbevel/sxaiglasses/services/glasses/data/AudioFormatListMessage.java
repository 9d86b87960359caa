/*
 * Carries a parsed list of audio formats as a Message keyed by a command id, and
 * AudioFormatTaskHolder builds one for each format-list reply. Each AudioFormatInfo holds one
 * format name with its allowed sample rates, bit depths and channel counts.
 */
package com.lanbevel.sxaiglasses.services.glasses.data;

import com.lanbevel.sxaiglasses.core.data.Message;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class AudioFormatListMessage extends Message<List<AudioFormatListMessage.AudioFormatInfo>> implements Serializable {

    public AudioFormatListMessage(int cmdId, List<AudioFormatInfo> data) {
        super(cmdId, data);
    }

    public static class AudioFormatInfo implements Serializable {
        private final String format;
        /**
         * The arrays are kept as passed in, and the getters return those same instances, so
         * callers share them. Any of the three may be null when the reply left out that field.
         */
        private final int[] sampleRates;
        private final int[] bitDepths;
        private final int[] soundChannels;

        public AudioFormatInfo(String format, int[] sampleRates, int[] bitDepths, int[] soundChannels) {
            this.format = format;
            this.sampleRates = sampleRates;
            this.bitDepths = bitDepths;
            this.soundChannels = soundChannels;
        }

        public int[] getBitDepths() {
            return bitDepths;
        }

        public String getFormat() {
            return format;
        }

        public int[] getSampleRates() {
            return sampleRates;
        }

        public int[] getSoundChannels() {
            return soundChannels;
        }

        @Override
        public String toString() {
            // Arrays.toString prints each array's contents, or prints null for a missing array.
            return "AudioRecordFormatInfo{" +
                    "format='" + format + '\'' +
                    ", sampleRates=" + Arrays.toString(sampleRates) +
                    ", bitDepths=" + Arrays.toString(bitDepths) +
                    ", soundChannels=" + Arrays.toString(soundChannels) +
                    '}';
        }
    }
}
