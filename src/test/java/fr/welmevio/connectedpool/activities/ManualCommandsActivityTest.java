/*
 * Forces the filtration on through ManualCommandsActivity's number picker and checks both the
 * cloud and the app. PoolProgramActivityTest's helpers open the screen for program 0, send the
 * command, read output 0's status from the stub cloud, and return the filtering tab's text.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.NumberPicker;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;

/** Forcing the filtration on for a while: the controller runs it and the filtering tab shows it. */
@RunWith(RobolectricTestRunner.class)
public class ManualCommandsActivityTest extends CloudTest {

    @Test
    public void forcingTheFiltrationOnForAnHourAndAHalfRunsItThatLong() throws Exception {
        Activity main = signIn();
        Activity screen = PoolProgramActivityTest.openFrom(main, new Intent(main, ManualCommandsActivity.class).putExtra("programIndex", 0));

        NumberPicker picker = screen.findViewById(R.id.picker);
        // The picker's first value is the stop option, so the durations start at index 1.
        assertEquals(screen.getString(R.string.stopForcedOn), picker.getDisplayedValues()[0]);
        picker.setValue(3);   // 01:30
        PoolProgramActivityTest.sendToTheController(screen);

        JsonObject pump = PoolProgramActivityTest.outputStatus(cloud, "m-controller", 0);
        assertEquals(2, pump.get("origin").getAsInt());   // forced on
        // The cloud holds the duration as hours:minutes, 01:30 for the value picked.
        assertEquals("01:30", pump.get("time").getAsString());
        String tab = PoolProgramActivityTest.filteringTab(main, screen);
        // The tab joins the forced-on label and the same duration with one space.
        assertTrue(tab, tab.contains(screen.getString(R.string.forcedOn) + " 01:30"));
    }
}
