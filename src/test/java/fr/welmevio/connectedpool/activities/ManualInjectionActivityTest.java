package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;

/** A manual injection of the treatment output: no controller answers here, so the app offers no sending. */
@RunWith(RobolectricTestRunner.class)
public class ManualInjectionActivityTest extends CloudTest {

    @Test
    public void stopAndOneToNineMinuteInjectionsAreOfferedAndSendingWaitsForTheController() throws Exception {
        Activity main = signIn();
        Activity screen = PoolProgramActivityTest.openFrom(main, new Intent(main, ManualInjectionActivity.class).putExtra("programIndex", 2));

        NumberPicker picker = screen.findViewById(R.id.picker);
        assertEquals(screen.getString(R.string.stopManualInjection), picker.getDisplayedValues()[0]);
        assertEquals(49, picker.getMaxValue());   // 1:00 to 9:00 in 10 s steps
        assertFalse(screen.findViewById(R.id.sendButton).isEnabled());   // the controller is offline
    }
}
