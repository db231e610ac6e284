/*
 * Opens the rule chooser of the first program from the main screen and taps the thermo-adaptive
 * row. It checks that the controller's device cache now holds the temperature rule for that
 * program and that the chooser closes.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;
import fr.welmevio.connectedpool.fragments.MergedPoolFragmentTest;

/** The rule chooser of a pool program, opened from the program screen. */
@RunWith(RobolectricTestRunner.class)
public class PumpModeActivityTest extends CloudTest {

    @Test
    public void choosingThermoAdaptiveSetsTheRuleAndCloses() throws Exception {
        Activity main = signIn();
        // Kept so its device cache can be read after the tap.
        Product controller = DataManager.getInstance().getConnectedPoolsList().get(0).getPoolController();
        Activity mode = PoolProgramActivityTest.openFrom(main, new Intent(main, PumpModeActivity.class).putExtra("programIndex", 0));
        // The row is found by its label through the pool fragment test's helper.
        MergedPoolFragmentTest.clickRow(mode, mode.getString(R.string.thermoAdaptive));

        // Thermo-adaptive is stored as the temperature rule.
        assertEquals(PoolProgramming.PoolProgram.PoolProgramRule.temperature, DataManager.getInstance().getDeviceCache(controller).poolProgramming.mPrograms[0].rule);
        // Choosing closes the screen with no confirmation step.
        assertTrue(mode.isFinishing());
    }
}
