package fr.welmevio.connectedpool.activities.ecomodeactivity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.models.EcoIndicatorType;

/** The eco mode screen of the water indicator. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class EcoModeActivityTest extends CloudTest {

    @Test
    public void theWaterScreenShowsTheYearlyEstimate() throws Exception {
        Activity main = signIn();
        // as the indicators tab's eco gauge opens it (the tab shows none: its view model never lists eco indicators)
        Activity eco = StartApp.follow(StartApp.open(new Intent(main, EcoModeActivity.class)
                .putExtra("ecoIndicatorType", EcoIndicatorType.WATER)), 2000);

        String shown = StartApp.texts(eco);
        assertTrue(shown, shown.contains(eco.getString(R.string.realConsumption)));
        assertTrue(shown, shown.contains(eco.getString(R.string.yearlyEstimatedConsumption)));
    }
}
