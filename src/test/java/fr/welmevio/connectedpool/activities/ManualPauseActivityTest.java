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

/** Pausing an output for some days: no controller answers here, so the app offers no sending. */
@RunWith(RobolectricTestRunner.class)
public class ManualPauseActivityTest extends CloudTest {

    @Test
    public void upToFifteenDaysAreOfferedAndSendingWaitsForTheController() throws Exception {
        Activity main = signIn();
        Activity screen = PoolProgramActivityTest.openFrom(main, new Intent(main, ManualPauseActivity.class).putExtra("programIndex", 0));

        NumberPicker picker = screen.findViewById(R.id.picker);
        assertEquals(15, picker.getMaxValue());
        assertEquals(screen.getString(R.string.resumeAutoMode), picker.getDisplayedValues()[0]);
        assertFalse(screen.findViewById(R.id.sendButton).isEnabled());   // the controller is offline
    }
}
