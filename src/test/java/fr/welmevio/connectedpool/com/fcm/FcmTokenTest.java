/*
 * Signs in, hands a new token to the FCM listener service, waits for the app to send it, then
 * finds the demo user in the cloud's snapshot and checks that its last token is the new one.
 */
package fr.welmevio.connectedpool.com.fcm;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.StartApp;

/** A new FCM token of the signed-in user is registered with the cloud. */
@RunWith(RobolectricTestRunner.class)
public class FcmTokenTest extends CloudTest {

    @Test
    public void aNewTokenIsRegisteredForTheUser() throws Exception {
        Activity main = signIn();

        // setupService creates the service through its lifecycle before onNewToken is called on
        // it.
        Robolectric.setupService(MyFcmListenerService.class).onNewToken("fcm-token-1");
        StartApp.follow(main, 1500);

        JsonArray tokens = null;
        // If no user has the id u-demo, tokens stays null and the last assertion fails with a
        // NullPointerException.
        for (JsonElement e : cloud.api().snapshot().getAsJsonArray("users")) {
            if ("u-demo".equals(e.getAsJsonObject().get("id").getAsString())) {
                tokens = e.getAsJsonObject().getAsJsonArray("gcmTokens");
            }
        }
        // The last entry is checked, since the user may already hold earlier tokens.
        assertEquals("fcm-token-1", tokens.get(tokens.size() - 1).getAsJsonObject().get("token").getAsString());
    }
}
