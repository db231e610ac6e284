/*
 * Signs in, opens display preferences from the settings tab and taps the light theme. It then
 * checks that the choice is stored and that the screen which comes back is the main one, in day
 * mode. Night mode is read from the uiMode bits of the resource configuration.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.ComposeScreens;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.App;

/** Display preferences, from the settings tab: the theme chosen is kept and the main screen comes back in it. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest extends CloudTest {

    @Test
    public void choosingTheLightThemeShowsTheMainScreenInIt() throws Exception {
        Activity main = signIn();
        // The test starts from night mode, so the later day-mode check proves a change.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, nightMode(main));
        main.findViewById(R.id.item_settings).performClick();
        StartApp.follow(main, 500);
        DeviceScreens.tap(main, main.getString(R.string.display_preferences));
        Activity preferences = StartApp.follow(main, 1000);

        // The preferences screen is tapped by its text through the Compose helper, not through
        // views.
        ComposeScreens.tap(preferences.getString(R.string.light));
        // The choice restarts the app; follow returns the main screen that replaces the
        // preferences.
        Activity restarted = StartApp.follow(preferences, 2000);

        assertEquals("LIGHT", App.getInstance().getThemePreference());
        assertEquals(MainActivity.class, restarted.getClass());
        assertEquals(Configuration.UI_MODE_NIGHT_NO, nightMode(restarted));
    }

    private static int nightMode(Activity activity) {
        // Masking keeps only the night bits: UI_MODE_NIGHT_YES, UI_MODE_NIGHT_NO or undefined.
        return activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }
}
