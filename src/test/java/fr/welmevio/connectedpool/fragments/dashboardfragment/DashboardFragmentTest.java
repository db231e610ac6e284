package fr.welmevio.connectedpool.fragments.dashboardfragment;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/** The pool dashboard, the main screen's first tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class DashboardFragmentTest extends CloudTest {

    @Test
    public void showsThePoolsWaterAndItsCards() throws Exception {
        // the pool holds a "filter clogged" card of its sensor
        restartCloud(seed -> pool(seed, "p-demo").getAsJsonObject("notifications").add("n-clogged", JsonParser.parseString(
                "{\"action\": \"filterCloggedAlert\", \"moduleIdentifier\": \"m-sensor\", \"date\": \"2026-12-15T10:00:00.000Z\"}")));

        Activity main = signIn();

        String shown = StartApp.texts(main);
        // the last water temperature, and the swim status of the last pH (7.4) and redox (705) samples
        assertTrue(shown, shown.contains("26.4°"));
        assertTrue(shown, shown.contains(main.getString(R.string.swimmingIsPossible)));
        assertTrue(shown, shown.contains(main.getString(R.string.filterCloggedAlert)));
    }
}
