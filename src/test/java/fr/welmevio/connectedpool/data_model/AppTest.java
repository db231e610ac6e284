package fr.welmevio.connectedpool.data_model;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** App start: with no theme chosen yet, the app stores the dark theme and applies it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void theFirstStartChoosesTheDarkTheme() {
        assertEquals("DARK", App.getInstance().getThemePreference());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }
}
