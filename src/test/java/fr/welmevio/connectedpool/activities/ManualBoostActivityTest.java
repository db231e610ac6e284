package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.fragments.MergedPoolFragmentTest;

/** Boosting the filtration: no controller answers here, so the app offers no sending. */
@RunWith(RobolectricTestRunner.class)
public class ManualBoostActivityTest extends CloudTest {

    @Test
    public void choosingADurationShowsSendWhichWaitsForTheController() throws Exception {
        Activity main = signIn();
        Activity screen = PoolProgramActivityTest.openFrom(main, new Intent(main, ManualBoostActivity.class).putExtra("programIndex", 0));
        View send = screen.findViewById(R.id.sendButton);
        assertEquals(View.GONE, send.getVisibility());

        MergedPoolFragmentTest.clickRow(screen, screen.getString(R.string.boost) + " 4" + screen.getString(R.string.compactHour));
        assertEquals(View.VISIBLE, send.getVisibility());
        assertFalse(send.isEnabled());   // the controller is offline
    }
}
