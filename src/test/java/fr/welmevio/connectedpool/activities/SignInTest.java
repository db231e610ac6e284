package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.com.web.CustomHurlStack;
import fr.welmevio.connectedpool.data_model.App;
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

    @Test
    public void aTokenAnswerWithoutAccessTokenLeavesTheUserSignedOut() throws Exception {
        // the app's requests go to the cloud stand-in as usual, but its answer to the sign-in lacks the access token
        RequestQueue queue = Volley.newRequestQueue(App.getInstance(), new CustomHurlStack(new CustomHurlStack.UrlRewriter()) {
            @Override
            public HttpResponse executeRequest(Request<?> request, Map<String, String> headers) throws IOException, AuthFailureError {
                HttpResponse answer = super.executeRequest(request, headers);
                if (!request.getUrl().endsWith("/oauth2/token") || !new String(request.getBody(), StandardCharsets.UTF_8).contains("\"password\"")) {
                    return answer;
                }
                try {
                    JSONObject token = new JSONObject(new String(answer.getContent().readAllBytes(), StandardCharsets.UTF_8));
                    token.remove("access_token");
                    return new HttpResponse(answer.getStatusCode(), answer.getHeaders(), token.toString().getBytes(StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        });
        Field field = App.class.getDeclaredField("mRequestQueue");
        field.setAccessible(true);
        field.set(App.getInstance(), queue);
        try {
            Activity activity = signIn();

            assertEquals(SignInActivity.class, activity.getClass());
            assertEquals("", App.getInstance().getUserToken());
            assertTrue(activity.findViewById(R.id.sign_in_button).isEnabled());
            // the failed sign-in goes no further: the app does not go on to load the user's data,
            // which without a token ends in a network error
            ShadowLooper.idleMainLooper();
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                String texts = StartApp.texts(shown.getWindow().getDecorView());
                assertFalse(texts, texts.contains(activity.getString(R.string.errorInternetNotAvailable)));
            }
        } finally {
            queue.stop();
        }
    }
}
