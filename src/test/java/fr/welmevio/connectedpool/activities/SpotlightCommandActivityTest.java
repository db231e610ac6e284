package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/** The pool light's colour commands: a tap on a colour turns the light to it. */
@RunWith(RobolectricTestRunner.class)
public class SpotlightCommandActivityTest extends CloudTest {

    @Test
    public void aTapOnBlueTurnsTheCceiLightBlue() throws Exception {
        Activity main = signIn();
        // as the program screen of the light output opens it (its startActivity adds the controller's serial number)
        Activity screen = PoolProgramActivityTest.openFrom(main, new Intent(main, SpotlightCommandActivity.class).putExtra("programIndex", 1)
                .putExtra("spotlightType", "CCEI").putExtra("deviceSerialNumber", "1500A1B2C3D401"));
        assertTrue(StartApp.texts(screen).contains(screen.getString(R.string.programmes)));   // the programs of a CCEI light (their speeds show once one is chosen)

        screen.findViewById(1).performClick();   // the first swatch of the colour grid: blue
        StartApp.follow(screen, 1500);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        StartApp.follow(screen, 1000);

        assertEquals(LightingProgramManualCommand.CCEI.BLUE_COLOR.getValue(), PoolProgramActivityTest.outputStatus(cloud, "m-controller", 1).get("color").getAsInt());
        assertNotNull(ShadowDialog.getLatestDialog());   // the check popup of a command done
    }
}
