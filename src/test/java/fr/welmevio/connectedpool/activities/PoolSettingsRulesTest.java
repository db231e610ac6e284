/*
 * Checks two static rules of the pool settings screens with a plain Application, so the app's own
 * startup does not run. The low chlorine threshold must lie strictly below the high one, and the
 * robot's dimension rows depend on the pool shape.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.welmevio.connectedpool.data_model.models.SweelerRobotData;

/** Rules of the pool settings screens: chlorine thresholds and the robot's pool dimensions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PoolSettingsRulesTest {

    @Test
    public void lowChlorineThresholdStaysBelowHighOne() {
        assertTrue(ChlorineRateThresholdsActivity.areValidThresholds(0.3, 1.0));
        // Equal thresholds fail, so the low threshold must be strictly below the high one.
        assertFalse(ChlorineRateThresholdsActivity.areValidThresholds(1.0, 1.0));
        assertFalse(ChlorineRateThresholdsActivity.areValidThresholds(1.2, 1.0));
    }

    @Test
    public void robotDimensionsFollowTheShape() {
        // shape, floor shape, then length and width, or the diameter of a circular pool
        assertArrayEquals(new int[]{0, 1, 2, 3},
                SweelerRobotPoolShapeSettingsActivity.rowsForShape(SweelerRobotData.PoolCharacteristics.Shape.oval));
        // A circular pool skips the length and width rows, 2 and 3, and shows row 4 instead.
        assertArrayEquals(new int[]{0, 1, 4},
                SweelerRobotPoolShapeSettingsActivity.rowsForShape(SweelerRobotData.PoolCharacteristics.Shape.circular));
        // Any other shape keeps only the two shape rows and shows no dimensions.
        assertArrayEquals(new int[]{0, 1},
                SweelerRobotPoolShapeSettingsActivity.rowsForShape(SweelerRobotData.PoolCharacteristics.Shape.other));
    }
}
