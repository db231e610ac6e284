/*
 * Signs in as a professional and picks a client from the My clients tab. It then opens His account
 * from the settings tab. It checks that the personal form shows the chosen client's names with the
 * first-name field disabled.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.ComposeScreens;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/** His account: a professional acting as a client (chosen in My clients) opens that client's account, read-only, from the settings tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class HisAccountTest extends CloudTest {

    @Test
    public void hisAccountShowsTheChosenClient() throws Exception {
        // Explicit credentials sign in as the professional account instead of the account signIn()
        // uses by default.
        Activity main = signIn("pro@example.com", "pro-pool-1");
        main.findViewById(R.id.item_myClients).performClick();
        StartApp.follow(main, 2000);
        // The client list is a Compose screen, so the client is tapped through ComposeScreens
        // rather than DeviceScreens.
        ComposeScreens.tap("Chris Client");
        StartApp.follow(main, 2000);

        main.findViewById(R.id.item_settings).performClick();
        StartApp.follow(main, 1000);
        DeviceScreens.tap(main, main.getString(R.string.hisAccount));
        Activity form = StartApp.follow(main, 1000);

        // The first and last names must be the chosen client's, split from the label tapped above.
        assertEquals(PersonalActivity.class, form.getClass());
        assertEquals("Chris", ((TextView) form.findViewById(R.id.register_form_first_name)).getText().toString());
        assertEquals("Client", ((TextView) form.findViewById(R.id.register_form_last_name)).getText().toString());
        // A disabled first-name field shows that the form opened read-only.
        assertFalse(form.findViewById(R.id.register_form_first_name).isEnabled());
    }
}
