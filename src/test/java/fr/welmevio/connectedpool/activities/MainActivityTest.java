/*
 * Drives the signed-in main shell against the stub cloud. Each test signs in through CloudTest,
 * then either clicks a bottom tab or reopens the main view with App.getMainViewIntent, so the
 * shell reloads its data. It then checks the fragment and texts on screen, the session popup, or
 * the state left in DataManager and App. Both the session test and the deleted-pools test first
 * change what the cloud holds, by replacing the token or by removing pools over HTTP. Only after
 * that do they bring the main view back to the front.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import androidx.appcompat.app.AppCompatActivity;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.custom_views.DeprecatedDialogTest;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.fragments.AccountFragment;

/** The main shell: its bottom tabs, and the session popup when the cloud no longer knows the session. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends CloudTest {

    @Test
    public void theSettingsTabShowsTheAccountScreen() throws Exception {
        Activity main = signIn();

        main.findViewById(R.id.item_settings).performClick();
        StartApp.follow(main, 500);

        // The tab is verified by the type of fragment now placed in fragment_container, not only
        // by its visible title.
        assertTrue(((AppCompatActivity) main).getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AccountFragment);
        assertTrue(StartApp.texts(main).contains(main.getString(R.string.myAccount)));
    }

    @Test
    public void theIndicatorsTabShowsTheSensorsValuesWithTheirDecimalsAndUnits() throws Exception {
        Activity main = signIn();

        // One second of following lets the sensor values arrive and be laid out before the texts
        // are read.
        main.findViewById(R.id.item_indicators).performClick();
        StartApp.follow(main, 1000);

        DeviceScreens.layout(main);
        String shown = StartApp.texts(main);
        // the pool sensor's last samples: 26.4 °C, pH 7.4, 705 mV, 1.1 bar
        for (String value : new String[]{"26.4\n  °C", "7.4\n  pH", "705\n  mV", "1.10\n  bar"}) {
            // The whole screen text is passed as the message, so a failure shows what was actually
            // displayed. The pressure is expected as 1.10, with two decimals, while the other
            // values keep one.
            assertTrue(shown, shown.contains(value));
        }
    }

    @Test
    public void aSessionTheCloudNoLongerKnowsAsksToSignInAgain() throws Exception {
        signIn();
        // Replacing the token after sign-in leaves the app sure of its session while the cloud
        // refuses every later request.
        App.getInstance().setUserToken("a-token-the-cloud-never-issued");
        Context context = ApplicationProvider.getApplicationContext();

        // the main view refreshes the platform data when it comes to the front
        Activity main = StartApp.follow(StartApp.open(App.getMainViewIntent(context)), 2000);
        AlertDialog popup = DeprecatedDialogTest.shownWith(main.getString(R.string.sessionExpiredMessage));
        // The popup's positive button is what ends the session. The test then expects
        // LoginActivity to be the activity that follow returns.
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals(LoginActivity.class, StartApp.follow(main, 2000).getClass());
    }

    @Test
    public void poolsDeletedOnTheCloudLeaveNoCurrentPool() throws Exception {
        signIn();
        // the user deletes both his pools elsewhere (another phone): the app still holds them
        for (String pool : new String[]{"p-demo", "p-spa"}) {
            // The pools are removed by calling the cloud directly, outside the app, so the app's
            // DataManager still lists them until it syncs.
            HttpURLConnection c = (HttpURLConnection) new URL(cloud.baseUrl() + "/api/removePool").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            // The request is authorised with the user's own token, so the cloud removes pools that
            // belong to this account.
            c.setRequestProperty("Authorization", App.getInstance().getUserToken());
            try (OutputStream out = c.getOutputStream()) {
                // The body is a JSON object naming one pool, for example {"id":"p-demo"}.
                out.write(("{\"id\":\"" + pool + "\"}").getBytes(StandardCharsets.UTF_8));
            }
            // A 200 reply confirms that each removal took effect before the app is asked to sync.
            assertEquals(200, c.getResponseCode());
        }

        // the main view syncs the pools when it comes to the front
        StartApp.follow(StartApp.open(App.getMainViewIntent(ApplicationProvider.getApplicationContext())), 2000);

        // After the sync the app must hold no pools and must also clear its current pool, not keep
        // a reference to a deleted one.
        assertTrue(DataManager.getInstance().getConnectedPoolsList().isEmpty());
        assertNull(App.getInstance().getCurrentConnectedPool());
    }
}
