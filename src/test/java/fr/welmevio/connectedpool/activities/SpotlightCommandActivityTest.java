package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.StartApp;

/** The pool light's colour commands; no controller answers here. */
@RunWith(RobolectricTestRunner.class)
public class SpotlightCommandActivityTest extends CloudTest {

    @Test
    public void aCceiLightOffersProgramSpeedsAndATapOnAColourEndsWithoutAnAnswer() throws Exception {
        Activity main = signIn();
        // as the program screen of the light output opens it (its startActivity adds the controller's serial number)
        Activity screen = PoolProgramActivityTest.openFrom(main, new Intent(main, SpotlightCommandActivity.class).putExtra("programIndex", 1)
                .putExtra("spotlightType", "CCEI").putExtra("deviceSerialNumber", "1500A1B2C3D401"));
        assertTrue(StartApp.texts(screen).contains("100%"));   // the programs' speeds of a CCEI light

        screen.findViewById(1).performClick();   // the first swatch of the colour grid: blue
        StartApp.follow(screen, 1500);
        assertFalse(screen.isFinishing());
    }
}
