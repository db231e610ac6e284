package fr.welmevio.connectedpool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;

import cloudstub.CloudStub;
import fr.welmevio.connectedpool.activities.SplashActivity;

/**
 * For the tests of a job that needs the cloud web API: the stand-in of stubs/cloud runs for each
 * test, and signIn() goes through the app's own screens (launcher, entry screen, sign-in form) as the
 * seeded user, so the user's pools and modules are loaded as after a real sign-in.
 */
public abstract class CloudTest {

    protected CloudStub cloud;

    @Before
    public void startCloud() throws Exception {
        cloud = StartApp.startCloud();
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    /** Signs in as the seeded user and returns the activity reached (the main screen). */
    protected Activity signIn() throws Exception {
        return signIn("demo@example.com", "demo-pool-1");
    }

    protected Activity signIn(String email, String password) throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        Activity activity = StartApp.follow(StartApp.open(new Intent(context, SplashActivity.class)), 1000);
        activity.findViewById(R.id.sign_in_button).performClick();
        activity = StartApp.follow(activity, 1000);
        ((TextView) activity.findViewById(R.id.email)).setText(email);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
        return StartApp.follow(activity, 10000);
    }
}
