/*
 * Starts a four-hour filtration boost from ManualBoostActivity and checks it end to end.
 * PoolProgramActivityTest's helpers open the screen, send the command, read output 0 of the
 * controller's status from the stub cloud, and return the filtering tab's text. The boost is
 * chosen by tapping its row, which is labelled with the boost string, a space, the hours and the
 * short hour unit.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.fragments.MergedPoolFragmentTest;

/** Boosting the filtration: the controller boosts it and the filtering tab shows the time left. */
@RunWith(RobolectricTestRunner.class)
public class ManualBoostActivityTest extends CloudTest {

    @Test
    public void aFourHourBoostRunsTheFiltrationFourHours() throws Exception {
        Activity main = signIn();
        Activity screen = PoolProgramActivityTest.openFrom(main, new Intent(main, ManualBoostActivity.class).putExtra("programIndex", 0));
        // The screen starts with its send button hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.sendButton).getVisibility());

        MergedPoolFragmentTest.clickRow(screen, screen.getString(R.string.boost) + " 4" + screen.getString(R.string.compactHour));
        PoolProgramActivityTest.sendToTheController(screen);

        JsonObject pump = PoolProgramActivityTest.outputStatus(cloud, "m-controller", 0);
        assertEquals(3, pump.get("origin").getAsInt());   // boost
        // Time is expected as hours and minutes with zero padding, so four hours reads 04:00.
        assertEquals("04:00", pump.get("time").getAsString());
        String tab = PoolProgramActivityTest.filteringTab(main, screen);
        // The tab shows the boost followed by the same 04:00 that the cloud holds.
        assertTrue(tab, tab.contains(screen.getString(R.string.boost) + " 04:00"));
    }
}
