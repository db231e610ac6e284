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
import fr.welmevio.connectedpool.StartApp;

/** Forced filling by the pool's water level regulator: it fills for the time chosen and the filtering tab shows it. */
@RunWith(RobolectricTestRunner.class)
public class WaterLevelRegulatorManualCommandsActivityTest extends CloudTest {

    /**
     * Serial number the pool program screen is opened with, shared with
     * WaterLevelRegulatorProgramActivityTest.
     */
    static final String REGULATOR = "3A00A1B2C5D405";

    @Test
    public void fillingForAnHourAndAHalfOpensTheValveThatLong() throws Exception {
        Activity main = signIn();
        Activity screen = PoolProgramActivityTest.openFrom(main, new Intent(main, WaterLevelRegulatorManualCommandsActivity.class)
                .putExtra("deviceSerialNumber", REGULATOR).putExtra("programIndex", 0));

        NumberPicker picker = screen.findViewById(R.id.picker);
        // The picker runs from 0 to 24, with index 24 shown as 12:00, so each step is half an
        // hour. Index 3 is therefore 01:30, the time asserted below.
        assertEquals(24, picker.getMaxValue());
        assertEquals("12:00", picker.getDisplayedValues()[24]);
        picker.setValue(3);
        screen.findViewById(R.id.sendButton).performClick();
        StartApp.follow(screen, 1500);

        JsonObject valve = PoolProgramActivityTest.outputStatus(cloud, "m-water-level", 0);
        assertEquals(1, valve.get("state").getAsInt());
        assertEquals("01:30", valve.get("time").getAsString());
        String tab = PoolProgramActivityTest.filteringTab(main, screen);
        assertTrue(tab, tab.contains("MAN\n  01:30"));
    }
}
