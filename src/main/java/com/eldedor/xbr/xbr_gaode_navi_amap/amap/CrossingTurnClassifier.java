/*
 * Decides from link geometry whether a navigation step ends by going through a crossing and then
 * turning within a short distance, and adds text and flag checks used around that decision.
 * classifyStepEndTurn adds up link lengths to find the last crossing link and where it ends, then
 * rejects the step if the crossing is too far from the step end. It then walks back over adjacent
 * crossing links and gathers bearings with the find and lastValidBearing helpers. Finally it
 * measures how straight the path stays through the crossing and how sharply the final heading
 * differs from the turn bearing. Every outcome comes back as an immutable Result whose Reason
 * names the branch taken.
 */
package com.eldedor.xbr.xbr_gaode_navi_amap.amap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class CrossingTurnClassifier {
    /**
     * Largest distance, in the same units as link lengths, allowed between the end of the last
     * crossing link and the end of the step.
     */
    static final int MAX_CROSSING_TO_TURN_GAP_METERS = 20;

    /**
     * A path counts as straight through the crossing only if no segment from the crossing onward
     * deviates more than this from the approach bearing.
     */
    private static final double MAX_STRAIGHT_ANGLE_DEGREES = 25.0d;
    /**
     * The final heading must differ from the primary turn bearing by at least this much to count
     * as a turn.
     */
    private static final double MIN_TURN_ANGLE_DEGREES = 35.0d;

    private CrossingTurnClassifier() {
    }

    /**
     * Only CROSS_THEN_TURN comes with a true result; every other value says which check stopped
     * the classification.
     */
    enum Reason {
        CROSS_THEN_TURN,
        NO_CROSSING,
        CROSSING_TOO_FAR,
        INVALID_DISTANCE,
        INSUFFICIENT_GEOMETRY,
        TURN_INSIDE_CROSSING,
        NO_TURN_AFTER_CROSSING
    }

    /**
     * crossingEndOffset and gapToTurn are -1 when no crossing was found, and both angles are NaN
     * in any branch that returns before they are measured.
     */
    static final class Result {
        private final boolean crossThenTurn;
        private final Reason reason;
        private final int crossingEndOffset;
        private final int gapToTurn;
        private final double straightAngle;
        private final double turnAngle;

        Result(boolean crossThenTurn,
               Reason reason,
               int crossingEndOffset,
               int gapToTurn,
               double straightAngle,
               double turnAngle) {
            this.crossThenTurn = crossThenTurn;
            this.reason = reason;
            this.crossingEndOffset = crossingEndOffset;
            this.gapToTurn = gapToTurn;
            this.straightAngle = straightAngle;
            this.turnAngle = turnAngle;
        }

        boolean isCrossThenTurn() {
            return crossThenTurn;
        }

        Reason getReason() {
            return reason;
        }

        int getCrossingEndOffset() {
            return crossingEndOffset;
        }

        int getGapToTurn() {
            return gapToTurn;
        }

        double getStraightAngle() {
            return straightAngle;
        }

        double getTurnAngle() {
            return turnAngle;
        }
    }

    /**
     * A bearing is usable only if it is finite and in [0, 360); null or out-of-range entries are
     * skipped by the find helpers but make maxBearingDeviation fail.
     */
    static final class LinkGeometry {
        final int length;
        final int roadType;
        final List<Double> segmentBearings;

        /**
         * Convenience form for links known only by their first and last segment bearings.
         */
        LinkGeometry(int length, int roadType, double firstSegmentBearing, double lastSegmentBearing) {
            this(length, roadType, Arrays.asList(firstSegmentBearing, lastSegmentBearing));
        }

        LinkGeometry(int length, int roadType, List<Double> segmentBearings) {
            this.length = length;
            this.roadType = roadType;
            // The list is copied, so later edits to the caller's list do not change this link; a
            // null list becomes empty, which later leads to INSUFFICIENT_GEOMETRY.
            this.segmentBearings = segmentBearings == null
                    ? new ArrayList<Double>()
                    : new ArrayList<>(segmentBearings);
        }
    }

    /**
     * primaryTurnBearing is compared with the step's final heading, so it must also be a valid
     * bearing or the result is INSUFFICIENT_GEOMETRY.
     */
    static Result classifyStepEndTurn(List<LinkGeometry> links, double primaryTurnBearing) {
        if (links == null || links.isEmpty()) {
            return result(false, Reason.NO_CROSSING, -1, -1, Double.NaN, Double.NaN);
        }

        int totalLength = 0;
        int lastCrossingIndex = -1;
        int lastCrossingEndOffset = -1;
        for (int i = 0; i < links.size(); i++) {
            LinkGeometry link = links.get(i);
            // Null links add no length and cannot be crossings, but a null link after the crossing
            // still fails the straightness check.
            if (link == null) {
                continue;
            }
            // One negative length rejects the whole step, because offsets and the gap would no
            // longer be meaningful.
            if (link.length < 0) {
                return result(false, Reason.INVALID_DISTANCE, -1, -1, Double.NaN, Double.NaN);
            }
            totalLength += link.length;
            if (isCrossingRoadType(link.roadType)) {
                lastCrossingIndex = i;
                // The offset is the running total at the end of the crossing link, e.g. lengths
                // 100, 15 (crossing), 12 give offset 115 and total 127.
                lastCrossingEndOffset = totalLength;
            }
        }

        if (lastCrossingIndex < 0) {
            return result(false, Reason.NO_CROSSING, -1, -1, Double.NaN, Double.NaN);
        }
        // With the example lengths the gap is 127 - 115 = 12, which is within the limit and goes
        // on to the geometry checks.
        int gapToTurn = Math.max(0, totalLength - lastCrossingEndOffset);
        if (gapToTurn > MAX_CROSSING_TO_TURN_GAP_METERS) {
            return result(false, Reason.CROSSING_TOO_FAR, lastCrossingEndOffset, gapToTurn,
                    Double.NaN, Double.NaN);
        }

        // A crossing can span several consecutive links; e.g. road types [1, 2, 2, 1] give last
        // index 2 and first index 1, stopping at a null or non-crossing link.
        int firstCrossingIndex = lastCrossingIndex;
        while (firstCrossingIndex > 0) {
            LinkGeometry previous = links.get(firstCrossingIndex - 1);
            if (previous == null || previous.roadType != 2) {
                break;
            }
            firstCrossingIndex--;
        }

        // The approach bearing is the last usable bearing of the link just before the crossing
        // run; if the run starts at index 0 there is none, so such steps always end as
        // INSUFFICIENT_GEOMETRY.
        double previousBearing = findPreviousExitBearing(links, firstCrossingIndex - 1);
        double crossingEntry = findFirstBearing(links, firstCrossingIndex, lastCrossingIndex);
        double crossingExit = findLastBearing(links, firstCrossingIndex, lastCrossingIndex);
        // Searches backward from the last link to the last crossing link, so the final heading
        // falls back into the crossing when the links after it have no usable bearing.
        double lastLinkBearing = findLastBearing(links, lastCrossingIndex, links.size() - 1);
        if (!isValidBearing(previousBearing) || !isValidBearing(crossingEntry)
                || !isValidBearing(crossingExit) || !isValidBearing(lastLinkBearing)
                || !isValidBearing(primaryTurnBearing)) {
            return result(false, Reason.INSUFFICIENT_GEOMETRY, lastCrossingEndOffset, gapToTurn,
                    Double.NaN, Double.NaN);
        }

        // Covers every segment from the first crossing link to the step end, so a bend after the
        // crossing also counts against straightness.
        double straightAngle = maxBearingDeviation(
                links, firstCrossingIndex, links.size() - 1, previousBearing);
        if (Double.isNaN(straightAngle)) {
            return result(false, Reason.INSUFFICIENT_GEOMETRY, lastCrossingEndOffset, gapToTurn,
                    Double.NaN, Double.NaN);
        }
        double chordTurnAngle = angleDifference(lastLinkBearing, primaryTurnBearing);
        // Straightness is checked before the turn angle, so a sharp bend inside the crossing
        // reports TURN_INSIDE_CROSSING even when the chord angle is large.
        if (straightAngle > MAX_STRAIGHT_ANGLE_DEGREES) {
            return result(false, Reason.TURN_INSIDE_CROSSING, lastCrossingEndOffset, gapToTurn,
                    straightAngle, chordTurnAngle);
        }
        if (chordTurnAngle < MIN_TURN_ANGLE_DEGREES) {
            return result(false, Reason.NO_TURN_AFTER_CROSSING, lastCrossingEndOffset, gapToTurn,
                    straightAngle, chordTurnAngle);
        }
        return result(true, Reason.CROSS_THEN_TURN, lastCrossingEndOffset, gapToTurn,
                straightAngle, chordTurnAngle);
    }

    private static double findPreviousExitBearing(List<LinkGeometry> links, int index) {
        return index >= 0 && index < links.size() ? lastValidBearing(links.get(index)) : Double.NaN;
    }

    /**
     * Returns the first usable bearing scanning links and their segments forward; null links and
     * invalid entries are passed over.
     */
    private static double findFirstBearing(List<LinkGeometry> links, int startIndex, int endIndex) {
        for (int i = startIndex; i <= endIndex; i++) {
            LinkGeometry link = links.get(i);
            if (link == null) {
                continue;
            }
            for (Double bearing : link.segmentBearings) {
                if (bearing != null && isValidBearing(bearing)) {
                    return bearing;
                }
            }
        }
        return Double.NaN;
    }

    /**
     * Mirror of findFirstBearing that scans links backward and takes each link's last usable
     * bearing.
     */
    private static double findLastBearing(List<LinkGeometry> links, int startIndex, int endIndex) {
        for (int i = endIndex; i >= startIndex; i--) {
            double bearing = lastValidBearing(links.get(i));
            if (isValidBearing(bearing)) {
                return bearing;
            }
        }
        return Double.NaN;
    }

    private static double lastValidBearing(LinkGeometry link) {
        if (link == null) {
            return Double.NaN;
        }
        for (int i = link.segmentBearings.size() - 1; i >= 0; i--) {
            Double bearing = link.segmentBearings.get(i);
            if (bearing != null && isValidBearing(bearing)) {
                return bearing;
            }
        }
        return Double.NaN;
    }

    /**
     * Any null link, empty link or bad bearing in the range returns NaN rather than a partial
     * maximum; e.g. reference 0 with bearings 10 and 355 gives deviations 10 and 5, so 10.
     */
    private static double maxBearingDeviation(List<LinkGeometry> links,
                                              int startIndex,
                                              int endIndex,
                                              double referenceBearing) {
        double maxDeviation = 0d;
        boolean hasSegment = false;
        for (int i = startIndex; i <= endIndex; i++) {
            LinkGeometry link = links.get(i);
            if (link == null || link.segmentBearings.isEmpty()) {
                return Double.NaN;
            }
            for (Double bearing : link.segmentBearings) {
                if (bearing == null || !isValidBearing(bearing)) {
                    return Double.NaN;
                }
                hasSegment = true;
                maxDeviation = Math.max(maxDeviation,
                        angleDifference(referenceBearing, bearing));
            }
        }
        // hasSegment stays false only when the range is empty, i.e. startIndex is greater than
        // endIndex.
        return hasSegment ? maxDeviation : Double.NaN;
    }

    private static boolean isValidBearing(double bearing) {
        return !Double.isNaN(bearing)
                && !Double.isInfinite(bearing)
                && bearing >= 0d
                && bearing < 360d;
    }

    private static Result result(boolean crossThenTurn,
                                 Reason reason,
                                 int crossingEndOffset,
                                 int gapToTurn,
                                 double straightAngle,
                                 double turnAngle) {
        return new Result(crossThenTurn, reason, crossingEndOffset, gapToTurn,
                straightAngle, turnAngle);
    }

    /**
     * True only when the text has one of the four crossing phrases and also one of the three turn
     * phrases; null or empty text gives false.
     */
    static boolean isSdkCrossThenTurnHint(String speechText) {
        if (speechText == null || speechText.isEmpty()) {
            return false;
        }
        boolean hasCrossing = speechText.contains("通过红绿灯路口")
                || speechText.contains("经过红绿灯路口")
                || speechText.contains("通过路口")
                || speechText.contains("经过路口");
        boolean hasTurn = speechText.contains("左转")
                || speechText.contains("右转")
                || speechText.contains("掉头");
        return hasCrossing && hasTurn;
    }

    /**
     * True when the two texts carry opposite direction characters in either order; a null text on
     * either side gives false.
     */
    static boolean hasTurnDirectionConflict(String firstText, String secondText) {
        return firstText != null && secondText != null &&
                ((firstText.contains("左") && secondText.contains("右"))
                        || (firstText.contains("右") && secondText.contains("左")));
    }

    static boolean isCrossingRoadType(int roadType) {
        // Road type 2 marks a crossing link.
        return roadType == 2;
    }

    /**
     * Requires the release flag and a traffic-light approach, no geometric cross-then-turn, no
     * turn before the crossing in the SDK hint, and primaryExitDirection exactly 50.
     */
    static boolean shouldReserveSdkTrafficLightTurnPreview(boolean releaseSdkCrossThenTurnEnabled,
                                                           boolean trafficLightApproach,
                                                           boolean crossThenTurn,
                                                           boolean sdkHintHasTurnBeforeCrossing,
                                                           int primaryExitDirection) {
        return releaseSdkCrossThenTurnEnabled
                && trafficLightApproach
                && !crossThenTurn
                && !sdkHintHasTurnBeforeCrossing
                && primaryExitDirection == 50;
    }

    /**
     * Gives the smaller angle between two bearings, from 0 to 180; e.g. 350 and 10 give |340| %
     * 360 = 340, which is over 180, so 360 - 340 = 20.
     */
    private static double angleDifference(double first, double second) {
        double difference = Math.abs(first - second) % 360d;
        return difference > 180d ? 360d - difference : difference;
    }
}
