package fr.welmevio.connectedpool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import java.lang.reflect.Field;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;

import cloudstub.CloudStub;
import fr.welmevio.connectedpool.activities.SplashActivity;
import fr.welmevio.connectedpool.fragments.AccountFragment;
import fr.welmevio.connectedpool.fragments.MergedPoolFragment;
import fr.welmevio.connectedpool.fragments.clientsfragment.ClientsFragment;
import fr.welmevio.connectedpool.fragments.dashboardfragment.DashboardFragment;
import fr.welmevio.connectedpool.fragments.indicatorsfragment.IndicatorsFragment;

/**
 * For the tests of a job that needs the cloud web API: the stand-in of stubs/cloud runs for each
 * test, and signIn() goes through the app's own screens (launcher, entry screen, sign-in form) as the
 * seeded user, so the user's pools and modules are loaded as after a real sign-in.
 */
public abstract class CloudTest {

    protected CloudStub cloud;

    @Before
    public void startCloud() throws Exception {
        // A new process holds none of the main screen's fragments: the tests of one run share them
        DashboardFragment.clearInstance();
        IndicatorsFragment.clearInstance();
        MergedPoolFragment.clearInstance();
        AccountFragment.clearInstance();
        ClientsFragment.clearInstance();
        // nor the screens of an earlier test, which are never destroyed and would answer its events
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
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
        return StartApp.pickPool(StartApp.follow(activity, 10000));
    }
}
