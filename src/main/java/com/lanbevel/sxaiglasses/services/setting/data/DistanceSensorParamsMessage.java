/*
 * Carries a distance-sensor reading and its short and long thresholds as a fixed payload, wrapped
 * in a Message tagged with a command id.
 */
package com.lanbevel.sxaiglasses.services.setting.data;

import com.lanbevel.sxaiglasses.core.data.Message;

import java.io.Serializable;

public class DistanceSensorParamsMessage extends Message<DistanceSensorParamsMessage.DistanceSensorParamsInfo> implements Serializable {
    public DistanceSensorParamsMessage(int cmdId, DistanceSensorParamsInfo message) {
        super(cmdId, message);
    }

    /**
     * All three values are final and set only by the constructor, so a parsed reading cannot
     * change after it is built.
     */
    public static class DistanceSensorParamsInfo implements Serializable {
        private final int currentDistanceValue;
        private final int shortDistanceThreshold;
        private final int longDistanceThreshold;

        /**
         * The arguments run current value, short threshold, long threshold; because all three are
         * plain ints, swapping the last two compiles and silently inverts the thresholds.
         */
        public DistanceSensorParamsInfo(int currentDistanceValue, int shortDistanceThreshold, int longDistanceThreshold) {
            this.currentDistanceValue = currentDistanceValue;
            this.shortDistanceThreshold = shortDistanceThreshold;
            this.longDistanceThreshold = longDistanceThreshold;
        }

        public int getCurrentDistanceValue() {
            return currentDistanceValue;
        }

        public int getLongDistanceThreshold() {
            return longDistanceThreshold;
        }

        public int getShortDistanceThreshold() {
            return shortDistanceThreshold;
        }
    }

}
