/*
 * Both tests sign in and open the window editor over the pool program screen for window 0 of
 * program 0, which has no window yet. One taps the Add option, and the other taps the delete row.
 * Each then reads program 0 of the first pool's controller from DataManager's device cache. It
 * checks the window count and that the editor is finishing.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;

/** A speed window of a variable-speed filtration program. */
@RunWith(RobolectricTestRunner.class)
public class VariableSpeedPoolWindowActivityTest extends CloudTest {

    @Test
    public void addingANewWindowAppendsItAtSpeedTwoEveryDay() throws Exception {
        Activity main = signIn();
        Activity window = PoolProgramActivityTest.openFrom(main, new Intent(main, VariableSpeedPoolWindowActivity.class).putExtra("programIndex", 0).putExtra("windowIndex", 0));
        TextView add = window.findViewById(R.id.optionTextView);
        assertEquals(window.getString(R.string.add), add.getText().toString());
        add.performClick();

        PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(
                DataManager.getInstance().getConnectedPoolsList().get(0).getPoolController()).poolProgramming.mPrograms[0];
        assertEquals(1, program.mVariableSpeedWindows.size());
        // A new window takes speed 2, and this check pins that default.
        assertEquals(2, program.mVariableSpeedWindows.get(0).getSpeed());
        assertTrue(window.isFinishing());
    }

    @Test
    public void deletingAWindowNotAddedYetClosesTheScreen() throws Exception {
        Activity main = signIn();
        Activity window = PoolProgramActivityTest.openFrom(main, new Intent(main, VariableSpeedPoolWindowActivity.class).putExtra("programIndex", 0).putExtra("windowIndex", 0));

        // The window was never added, so deleting it removes nothing and the list stays at size 0.
        DeviceScreens.tap(window, window.getString(R.string.deleteWindow));

        PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(
                DataManager.getInstance().getConnectedPoolsList().get(0).getPoolController()).poolProgramming.mPrograms[0];
        assertEquals(0, program.mVariableSpeedWindows.size());
        assertTrue(window.isFinishing());
    }
}
