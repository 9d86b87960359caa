package com.eldedor.xbr.xbr_gaode_navi_amap.amap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.eldedor.xbr.xbr_gaode_navi_amap.search.PathDetailGuideItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Arrays;
import java.util.List;

/** The rules under guidance: crossing turns, speech policy, heading smoothing, render rate. */
@RunWith(RobolectricTestRunner.class)
public class NaviRulesTest {
    @Test
    public void aBorrowedArrivalCountsTheLastStepsLength() {
        PathDetailGuideItem last = PathDetailGuideItem.parse("向北行走40米，到达目的地");
        assertEquals("前方70米到达目的地", PathDetailGuideItem.parse("向东行走100米").buildAnnounce(30, last));
    }

    @Test
    public void aTurnRightAfterACrossingIsCrossThenTurn() {
        List<CrossingTurnClassifier.LinkGeometry> links = Arrays.asList(
                new CrossingTurnClassifier.LinkGeometry(30, 0, 90, 90),
                new CrossingTurnClassifier.LinkGeometry(12, 2, 90, 92),
                new CrossingTurnClassifier.LinkGeometry(8, 0, 91, 90));
        CrossingTurnClassifier.Result result = CrossingTurnClassifier.classifyStepEndTurn(links, 180);
        assertTrue(result.isCrossThenTurn());
        assertEquals(8, result.getGapToTurn());
    }

    @Test
    public void aCrossingFarBeforeTheTurnDoesNotCount() {
        List<CrossingTurnClassifier.LinkGeometry> links = Arrays.asList(
                new CrossingTurnClassifier.LinkGeometry(30, 0, 90, 90),
                new CrossingTurnClassifier.LinkGeometry(12, 2, 90, 90),
                new CrossingTurnClassifier.LinkGeometry(25, 0, 90, 90));
        assertEquals(CrossingTurnClassifier.Reason.CROSSING_TOO_FAR,
                CrossingTurnClassifier.classifyStepEndTurn(links, 180).getReason());
    }

    @Test
    public void remainingDistanceIsAnnouncedOnBucketChanges() {
        assertTrue(NavigationSpeechPolicy.shouldAnnouncePathRemain(351, 349));
        assertFalse(NavigationSpeechPolicy.shouldAnnouncePathRemain(59, 58));
        assertTrue(NavigationSpeechPolicy.shouldAnnouncePathRemain(61, 59));
        assertFalse(NavigationSpeechPolicy.isReliableMovementLocation(true, 80f, 50f));
    }

    @Test
    public void headingIsTheCircularMeanOfThreeReadings() {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensors);
        shadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        float[] heading = {-1};
        CompassHeadingManager compass = new CompassHeadingManager(context, "test", (old, now) -> heading[0] = now);
        compass.start();
        for (float reading : new float[] {350, 0, 10}) {
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION))
                    .setValues(new float[] {reading, 0, 0})
                    .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
                    .setTimestamp(1)
                    .build());
        }
        assertEquals(0, Math.min(heading[0], 360 - heading[0]), 0.01);
    }

    @Test
    public void renderRateFollowsVisibility() {
        assertEquals(30, MapRenderFpsPolicy.resolveFps(true, true, true));
        assertEquals(5, MapRenderFpsPolicy.resolveFps(false, true, true));
        assertEquals(1, MapRenderFpsPolicy.resolveFps(true, false, true));
    }
}
