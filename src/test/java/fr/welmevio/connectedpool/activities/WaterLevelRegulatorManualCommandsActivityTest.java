package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/** Forced filling of the water level regulator: no regulator answers here, so the app offers no sending. */
@RunWith(RobolectricTestRunner.class)
public class WaterLevelRegulatorManualCommandsActivityTest {

    @Test
    public void upToTwelveHoursOfFillingAreOfferedAndSendingWaitsForTheRegulator() throws Exception {
        Activity screen = StartApp.open(WaterLevelRegulatorWindowActivityTest.regulatorScreen(WaterLevelRegulatorManualCommandsActivity.class));

        NumberPicker picker = screen.findViewById(R.id.picker);
        assertEquals(24, picker.getMaxValue());
        assertEquals("12:00", picker.getDisplayedValues()[24]);
        assertFalse(screen.findViewById(R.id.sendButton).isEnabled());   // the regulator is offline
    }
}
