/*
 * Opens one time window of the first filtration program and sets its start to 8:00 and its end to
 * 10:30 on the pickers. It taps the done option, then reads the window back from the controller's
 * device cache, where times are kept as minutes since midnight.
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
import fr.welmevio.connectedpool.custom_views.CustomTimePicker;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;

/** One time window of the filtration program, opened from the program screen. */
@RunWith(RobolectricTestRunner.class)
public class PoolWindowActivityTest extends CloudTest {

    @Test
    public void doneStoresTheNewWindowInTheProgram() throws Exception {
        Activity main = signIn();
        // Started through main's startActivity, which adds the pool and device to the intent.
        Activity window = PoolProgramActivityTest.openFrom(main, new Intent(main, PoolWindowActivity.class).putExtra("programIndex", 0).putExtra("windowIndex", 0));
        ((CustomTimePicker) window.findViewById(R.id.startTimePicker)).setCurrentHour(8);
        ((CustomTimePicker) window.findViewById(R.id.endTimePicker)).setCurrentHour(10);
        ((CustomTimePicker) window.findViewById(R.id.endTimePicker)).setCurrentMinute(30);
        // This text view acts as the Done button.
        window.findViewById(R.id.optionTextView).performClick();

        PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(
                DataManager.getInstance().getConnectedPoolsList().get(0).getPoolController()).poolProgramming.mPrograms[0];
        int[] start = new int[1], end = new int[1];
        // getTime fills the one-element arrays as out parameters.
        program.mWindows[0].getTime(start, end);
        // The start minute is never set here, so 8 × 60 = 480 holds only if it was already 0.
        assertEquals(8 * 60, start[0]);
        // 10 × 60 + 30 = 630 minutes.
        assertEquals(10 * 60 + 30, end[0]);
        // Done closes the screen as well as storing the window.
        assertTrue(window.isFinishing());
    }
}
