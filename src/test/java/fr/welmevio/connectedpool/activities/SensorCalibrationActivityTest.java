/*
 * Calls SensorCalibrationActivity's static helpers directly, with a plain Application in place of
 * the app's own. isStable is fed lists that alternate between two values. isProbeFaulty is checked
 * on each side of its limit. CalibrationResult.fromIntValue is checked on a round trip and on an
 * unknown value.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** The calibration waits for 20 steady readings and flags a probe whose offset exceeds 100. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SensorCalibrationActivityTest {

    private static ArrayList<Integer> readings(int count, int first, int step) {
        ArrayList<Integer> values = new ArrayList<>();
        // Alternates first and first + step: count 3, first 700 and step 5 give 700, 705, 700.
        for (int i = 0; i < count; i++) values.add(first + (i % 2) * step);
        return values;
    }

    @Test
    public void calibratesOnlyAfterTwentySteadyReadings() {
        // 19 readings 5 apart are not stable, 20 are, and 20 readings 6 apart are not; so both the
        // count and the spread matter.
        assertFalse(SensorCalibrationActivity.isStable(readings(19, 700, 5)));
        assertTrue(SensorCalibrationActivity.isStable(readings(20, 700, 5)));
        assertFalse(SensorCalibrationActivity.isStable(readings(20, 700, 6)));
    }

    @Test
    public void outcomeOfTheOffset() {
        // An offset of 100 passes while -101 is flagged, so the limit is applied to the negative
        // side too.
        assertFalse(SensorCalibrationActivity.isProbeFaulty(100));
        assertTrue(SensorCalibrationActivity.isProbeFaulty(-101));
        assertEquals(SensorCalibrationActivity.CalibrationResult.faultyProbe,
                SensorCalibrationActivity.CalibrationResult.fromIntValue(SensorCalibrationActivity.CalibrationResult.faultyProbe.intValue));
        // An unknown value such as -1 maps to none.
        assertEquals(SensorCalibrationActivity.CalibrationResult.none,
                SensorCalibrationActivity.CalibrationResult.fromIntValue(-1));
    }
}
