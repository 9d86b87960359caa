/*
 * Stateless rules for navigation voice prompts: how far to move before re-checking, when a
 * remaining distance is worth speaking, and when and how a turn preview uses the exact first-step
 * distance.
 */
package com.eldedor.xbr.xbr_gaode_navi_amap.amap;

final class NavigationSpeechPolicy {

    private NavigationSpeechPolicy() {
    }

    static double calculateMovementTriggerMeters(
            float speedMetersPerSecond,
            double minMeters,
            double maxMeters) {
        // The negated test also sends NaN to minMeters; otherwise 0.4 s of travel is clamped, e.g.
        // 20 m/s gives 8 m when min is 5 and max is 30.
        if (!(speedMetersPerSecond > 0f)) return minMeters;
        double speedDerivedMeters = speedMetersPerSecond * 0.4d;
        return Math.min(maxMeters, Math.max(minMeters, speedDerivedMeters));
    }

    static boolean shouldAnnouncePathRemain(int previousRemainMeters, int currentRemainMeters) {
        if (previousRemainMeters <= 0) return true;
        if (currentRemainMeters >= previousRemainMeters) return false;
        // Above 100 m, speak when the rounded hundred changes (1260 rounds to 13 and 1240 to 12,
        // so true); at 100 m or less, speak when the tens digit changes, e.g. 95 to 89.
        if (currentRemainMeters > 100) {
            int currentBucket = (int) Math.round(currentRemainMeters / 100.0);
            int previousBucket = (int) Math.round(previousRemainMeters / 100.0);
            return currentBucket != previousBucket;
        }
        return (currentRemainMeters / 10) != (previousRemainMeters / 10);
    }

    static boolean shouldUseExactTurnPreview(
            int firstStepDistanceMeters,
            int turnPreviewDistanceMeters,
            int toleranceMeters) {
        // The exact distance is used when the first step is shorter than the preview distance
        // minus the tolerance; 80 m against 100 m with tolerance 10 is true.
        if (firstStepDistanceMeters <= 0 || turnPreviewDistanceMeters <= 0) return false;
        int effectiveTolerance = Math.max(0, toleranceMeters);
        return firstStepDistanceMeters < turnPreviewDistanceMeters - effectiveTolerance;
    }

    static String forceExactDistanceTurnPreview(String preview, int firstStepDistanceMeters) {
        if (preview == null || firstStepDistanceMeters <= 0) return preview;
        String distanceText = "前方" + firstStepDistanceMeters + "米";
        // A preview that opens with this two-character prefix has it swapped for the distance
        // text; otherwise a leading distance phrase is rewritten, and any other text stays as it
        // is.
        if (preview.startsWith("现在")) {
            return distanceText + preview.substring(2);
        }
        return preview.replaceFirst("^前方\\d+米", distanceText);
    }

    static boolean shouldTriggerPathDetailTurnPreview(
            int distanceUntilTurnMeters,
            int matchedPathPointIndex,
            int turnPathPointIndex,
            int toleranceMeters) {
        int safePoint = Math.max(0, matchedPathPointIndex);
        int safeTurn = Math.max(0, turnPathPointIndex);
        // Path point indices stand in for meters: matched 10, turn 40 and tolerance 3 give a proxy
        // of 15, so distances 1 to 18 trigger.
        int proxyDistanceMeters = Math.min(safeTurn, safePoint + 5);
        int effectiveTolerance = Math.max(0, toleranceMeters);
        return distanceUntilTurnMeters > 0
                && distanceUntilTurnMeters <= proxyDistanceMeters + effectiveTolerance;
    }

    static boolean isReliableMovementLocation(
            boolean hasAMapLocationFix,
            float accuracyMeters,
            float maxAccuracyMeters) {
        return hasAMapLocationFix
                && accuracyMeters > 0f
                && accuracyMeters <= maxAccuracyMeters;
    }

    static boolean isTurnArrivalCurrentStep(int arrivalStepIndex, int currentStepIndex) {
        return arrivalStepIndex >= 0 && arrivalStepIndex == currentStepIndex;
    }

    static boolean shouldAnnounceFollowingTurnDetail(
            int distanceUntilTurnMeters,
            int matchedPathPointIndex,
            int turnPathPointIndex,
            int thresholdMeters) {
        if (thresholdMeters <= 0 || distanceUntilTurnMeters < 0) return false;
        if (turnPathPointIndex < 0) return false;
        // The distance must equal the turn index or one more, and the matched index must fall in
        // that same two-value range; e.g. turn 20 accepts 20 or 21 for both.
        if (distanceUntilTurnMeters < turnPathPointIndex) return false;
        int maxDistanceUntilTurn = turnPathPointIndex + 1;
        return distanceUntilTurnMeters <= maxDistanceUntilTurn
                && matchedPathPointIndex >= turnPathPointIndex
                && matchedPathPointIndex <= maxDistanceUntilTurn;
    }
}
