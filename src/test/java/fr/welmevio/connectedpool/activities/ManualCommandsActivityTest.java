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

/** Forcing the filtration output on: no controller answers here, so the app offers no sending. */
@RunWith(RobolectricTestRunner.class)
public class ManualCommandsActivityTest extends CloudTest {

    @Test
    public void halfHourStepsAreOfferedAndSendingWaitsForTheController() throws Exception {
        Activity main = signIn();
        Activity screen = PoolProgramActivityTest.openFrom(main, new Intent(main, ManualCommandsActivity.class).putExtra("programIndex", 0));

        NumberPicker picker = screen.findViewById(R.id.picker);
        assertEquals(screen.getString(R.string.stopForcedOn), picker.getDisplayedValues()[0]);
        assertEquals("01:30", picker.getDisplayedValues()[3]);
        assertFalse(screen.findViewById(R.id.sendButton).isEnabled());   // the controller is offline
    }
}
