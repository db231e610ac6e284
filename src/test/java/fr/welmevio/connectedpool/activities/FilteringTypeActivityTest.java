/*
 * Signs in against the stubbed cloud and opens the daily adjustment chooser for program 0. It taps
 * the minus-two-hours row. It then checks the first connected pool's controller cache and that the
 * chooser finishes itself.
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
import fr.welmevio.connectedpool.data_model.products.Product;
import fr.welmevio.connectedpool.fragments.MergedPoolFragmentTest;

/** The daily adjustment chooser of a pool program, opened from the program screen. */
@RunWith(RobolectricTestRunner.class)
public class FilteringTypeActivityTest extends CloudTest {

    @Test
    public void choosingMinusTwoHoursSetsTheDailyAdjustmentAndCloses() throws Exception {
        Activity main = signIn();
        // The controller is fetched before the screen opens so that the same device cache can be
        // read after the tap.
        Product controller = DataManager.getInstance().getConnectedPoolsList().get(0).getPoolController();
        // The programIndex extra 0 matches the mPrograms[0] entry checked below.
        Activity mode = PoolProgramActivityTest.openFrom(main, new Intent(main, FilteringTypeActivity.class).putExtra("programIndex", 0));
        MergedPoolFragmentTest.clickRow(mode, "-2" + mode.getString(R.string.compactHour));

        // Two hours back is expected as -120, the offset in minutes (-2 × 60).
        assertEquals(-120, DataManager.getInstance().getDeviceCache(controller).poolProgramming.mPrograms[0].adaptOffset);
        assertTrue(mode.isFinishing());
    }
}
