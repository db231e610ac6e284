/*
 * Checks that the sign-up line on the login screen starts the personal-details screen, configured
 * as a sign-up. The test opens LoginActivity through StartApp, clicks the line, then reads the
 * intent the activity launched from its Robolectric shadow.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/** The entry screen: its "not a member yet? sign up" line opens the sign-up form. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void theSignUpLineOpensTheSignUpForm() {
        // The application context, not an activity, is enough to build an explicit intent to
        // LoginActivity.
        Context context = ApplicationProvider.getApplicationContext();
        Activity login = StartApp.open(new Intent(context, LoginActivity.class));

        login.findViewById(R.id.bottomTextView).performClick();

        // getNextStartedActivity returns the intent the click launched, so nothing has to run for
        // the check. It would be null if the click launched nothing, and the next line would then
        // throw.
        Intent started = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(PersonalActivity.class.getName(), started.getComponent().getClassName());
        // The default of 0 means a missing requestType extra fails the check instead of passing by
        // chance.
        assertEquals(3, started.getIntExtra("requestType", 0));
    }
}
