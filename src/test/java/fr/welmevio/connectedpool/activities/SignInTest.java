package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;

/** The start: launcher, entry screen, sign-in against the cloud stand-in, main screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends CloudTest {

    @Test
    public void signingInReachesTheMainScreenWithTheUsersPool() throws Exception {
        Activity activity = signIn();

        assertEquals(MainActivity.class, activity.getClass());
        ConnectedPool pool = DataManager.getInstance().getConnectedPool("p-demo");
        assertEquals("Garden pool", pool.getName());
        assertEquals(5, pool.getProducts().size());   // controller, sensor, gateway, lighting and water level regulator
        // the dashboard tab shows the water temperature of the pool's sensor, last sample 26.4
        String shown = StartApp.texts(activity);
        assertTrue(shown, shown.contains("26.4°"));
        // and the tabs of a pool with a gateway, a controller and a sensor
        for (int tab : new int[]{R.string.myPool, R.string.indicators, R.string.filtering, R.string.settings}) {
            assertTrue(shown, shown.contains(activity.getString(tab)));
        }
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
