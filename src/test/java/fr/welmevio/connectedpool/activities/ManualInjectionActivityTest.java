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

/** A manual injection of the pH regulation: the controller injects and runs the filtration ten minutes longer. */
@RunWith(RobolectricTestRunner.class)
public class ManualInjectionActivityTest extends CloudTest {

    @Test
    public void aOneMinuteInjectionRunsTheFiltrationElevenMinutes() throws Exception {
        Activity main = signIn();
        Activity screen = PoolProgramActivityTest.openFrom(main, new Intent(main, ManualInjectionActivity.class).putExtra("programIndex", 3));

        NumberPicker picker = screen.findViewById(R.id.picker);
        assertEquals(screen.getString(R.string.stopManualInjection), picker.getDisplayedValues()[0]);
        assertEquals(49, picker.getMaxValue());   // 1:00 to 9:00 in 10 s steps
        picker.setValue(1);   // one minute
        PoolProgramActivityTest.sendToTheController(screen);

        JsonObject injection = PoolProgramActivityTest.outputStatus(cloud, "m-controller", 3);
        assertEquals(2, injection.get("origin").getAsInt());
        assertEquals("00:01", injection.get("time").getAsString());
        assertEquals("00:11", PoolProgramActivityTest.outputStatus(cloud, "m-controller", 0).get("time").getAsString());
        String tab = PoolProgramActivityTest.filteringTab(main, screen);
        assertTrue(tab, tab.contains(screen.getString(R.string.forcedOn) + " 00:11"));
    }
}
