package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import cloudstub.CloudStub;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;

/** The start: launcher, entry screen, sign-in against the cloud stand-in, main screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private CloudStub cloud;

    @Before
    public void startCloud() throws Exception {
        cloud = StartApp.startCloud();
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    private Activity signIn(String email, String password) throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        Activity activity = StartApp.follow(StartApp.open(new Intent(context, SplashActivity.class)), 1000);
        assertEquals(LoginActivity.class, activity.getClass());
        activity.findViewById(R.id.sign_in_button).performClick();
        activity = StartApp.follow(activity, 1000);
        ((TextView) activity.findViewById(R.id.email)).setText(email);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
        return StartApp.follow(activity, 10000);
    }

    @Test
    public void signingInReachesTheMainScreenWithTheUsersPool() throws Exception {
        Activity activity = signIn("demo@example.com", "demo-pool-1");

        assertEquals(MainActivity.class, activity.getClass());
        ConnectedPool pool = DataManager.getInstance().getConnectedPoolsList().get(0);
        assertEquals("Garden pool", pool.getName());
        assertEquals(2, pool.getProducts().size());
        // the dashboard tab shows the water temperature of the pool's sensor, last sample 26.4
        assertTrue(StartApp.texts(activity).contains("26.4°"));
    }

    @Test
    public void aWrongPasswordShowsTheAppsError() throws Exception {
        Activity activity = signIn("demo@example.com", "not-the-password");

        assertEquals(SignInActivity.class, activity.getClass());
        ShadowLooper.idleMainLooper();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(StartApp.texts(popup.getWindow().getDecorView()).contains(activity.getString(R.string.errorWrongLoginPasswordCombo)));
    }
}
