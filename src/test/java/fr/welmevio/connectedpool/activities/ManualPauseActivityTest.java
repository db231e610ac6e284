/*
 * Pauses the filtration for two days through ManualPauseActivity, then resumes it from the same
 * screen. Both rounds use PoolProgramActivityTest's helpers to open the screen for program 0, send
 * the picker's value, and read output 0's status from the stub cloud. The filtering tab's text is
 * checked after each round. A picker value of 0 is the resume option, while 1 to 15 are days of
 * pause.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;

/** Pausing the filtration for some days: the controller stops it and the filtering tab says so, until it is resumed. */
@RunWith(RobolectricTestRunner.class)
public class ManualPauseActivityTest extends CloudTest {

    @Test
    public void aTwoDayPauseStopsTheFiltrationUntilResumed() throws Exception {
        Activity main = signIn();
        Activity screen = PoolProgramActivityTest.openFrom(main, new Intent(main, ManualPauseActivity.class).putExtra("programIndex", 0));

        NumberPicker picker = screen.findViewById(R.id.picker);
        // The longest pause offered is 15 days.
        assertEquals(15, picker.getMaxValue());
        picker.setValue(2);
        PoolProgramActivityTest.sendToTheController(screen);

        assertEquals(2, PoolProgramActivityTest.outputStatus(cloud, "m-controller", 0).get("pause").getAsInt());
        // While paused, the output's value is 0, so the filtration is off and not only labelled as
        // paused.
        assertEquals(0, PoolProgramActivityTest.outputStatus(cloud, "m-controller", 0).get("value").getAsInt());
        String tab = PoolProgramActivityTest.filteringTab(main, screen);
        // The tab's text is built as the paused label, " : ", the day count, a space and the days
        // label, for example "Paused : 2 days" if those are the strings.
        assertTrue(tab, tab.contains(screen.getString(R.string.paused) + " : 2 " + screen.getString(R.string.days)));

        // then resumed: auto mode again
        screen = PoolProgramActivityTest.openFrom(main, new Intent(main, ManualPauseActivity.class).putExtra("programIndex", 0));
        picker = screen.findViewById(R.id.picker);
        // Value 0 is the resume option, checked on the next line through its displayed label.
        picker.setValue(0);
        assertEquals(screen.getString(R.string.resumeAutoMode), picker.getDisplayedValues()[0]);
        PoolProgramActivityTest.sendToTheController(screen);

        // Resuming removes the pause field from the output's status instead of setting it to 0.
        assertFalse(PoolProgramActivityTest.outputStatus(cloud, "m-controller", 0).has("pause"));
        tab = PoolProgramActivityTest.filteringTab(main, screen);
        // After resuming, no paused text remains anywhere on the tab.
        assertFalse(tab, tab.contains(screen.getString(R.string.paused)));
    }
}
