/*
 * Drives the professional's clients list through the main screen. Each test opens the tab, runs
 * the looper, reads every text the Compose windows show, then types into the search bar and reads
 * them again. Each test signs in as the seeded professional, so the listed clients come from the
 * customer links seeded for that account.
 */
package fr.welmevio.connectedpool.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;


import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.ComposeScreens;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/** My clients (professional): each client's pool under the client's name, and the search bar narrowing the list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ClientsTest extends CloudTest {

    @Test
    public void clientsAreListedUnderTheirNamesAndFoundBySearch() throws Exception {
        // signIn comes from CloudTest; this account is a professional, so the main screen has the
        // clients item clicked next.
        Activity main = signIn("pro@example.com", "pro-pool-1");
        main.findViewById(R.id.item_myClients).performClick();
        StartApp.follow(main, 2000);
        String listed = ComposeScreens.texts();
        assertTrue(listed, listed.contains("Dana Demo") && listed.contains("Chris Client"));
        assertFalse(listed, listed.contains("Pat Pro"));

        ComposeScreens.type("Chris");
        // Advances the main looper by two seconds so that work the typing posted with a delay has
        // run before the list is read again.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        StartApp.follow(main, 500);

        String found = ComposeScreens.texts();
        assertTrue(found, found.contains("Chris Client"));
        assertFalse(found, found.contains("Dana Demo"));
    }

    @Test
    public void aSearchOfSeveralWordsTypedKeyByKeyFindsTheAddress() throws Exception {
        Activity main = signIn("pro@example.com", "pro-pool-1");
        main.findViewById(R.id.item_myClients).performClick();
        StartApp.follow(main, 2000);

        // Each character is sent as its own key, space included, so the search receives the
        // partial queries "2", "2 ", "2 E" and so on rather than one set text.
        for (char key : "2 Example".toCharArray()) {
            ComposeScreens.typeKey(String.valueOf(key));
        }
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        StartApp.follow(main, 500);

        String found = ComposeScreens.texts();
        assertTrue(found, found.contains("2 Example Lane, Springfield"));
        // This address shares every word but its number with the one kept, so a search on
        // "Example" alone would keep both; only a match using the number as well drops it.
        assertFalse(found, found.contains("1 Example Lane, Springfield"));
    }
}
