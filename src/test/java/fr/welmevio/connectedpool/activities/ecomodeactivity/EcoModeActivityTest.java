package fr.welmevio.connectedpool.activities.ecomodeactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.ComposeScreens;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/** Eco mode: the Indicators tab shows the pool's water gauge, which opens the eco mode screen (the year's water estimated without a flow meter); its period choice changes the figures. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class EcoModeActivityTest extends CloudTest {

    @Test
    public void theWaterGaugeOpensTheEcoFiguresOfEachPeriod() throws Exception {
        // the pool sensor's fifth input is a flow meter, a sensor of the eco mode section (the others are of the water)
        restartCloud(seed -> module(seed, "m-sensor").getAsJsonArray("inputs").set(4, JsonParser.parseString("{\"index\": 5, \"id\": \"i-flow\", \"type\": 4, \"name\": \"Flow meter\"}")));
        Activity main = signIn();
        main.findViewById(R.id.item_indicators).performClick();
        StartApp.follow(main, 2000);

        // the eco mode section's water gauge
        ComposeScreens.tap(main.getString(R.string.water));
        Activity eco = StartApp.follow(main, 3000);
        assertEquals(EcoModeActivity.class, eco.getClass());
        String shown = StartApp.texts(eco);
        assertTrue(shown, shown.contains(eco.getString(R.string.realConsumption)));
        assertTrue(shown, shown.contains(eco.getString(R.string.yearlyEstimatedConsumption)));
        // the pool's water level regulator has no flow meter: the year's water is the estimate of its
        // 8 × 4 m surface, 32 × 0.9 + 3 m³
        assertEquals(0, module(cloud.api().snapshot(), "m-water-level").getAsJsonArray("inputs").size());
        assertTrue(shown, shown.contains("31.8" + eco.getString(R.string.compactCubicMeter)));
        EcoModeViewModel model = new ViewModelProvider((ViewModelStoreOwner) eco).get(EcoModeViewModel.class);
        EcoModeUiState.Loaded month = (EcoModeUiState.Loaded) model.getUiState().getValue();

        ComposeScreens.tap(eco.getString(R.string.year));
        StartApp.follow(eco, 2000);
        EcoModeUiState.Loaded year = (EcoModeUiState.Loaded) model.getUiState().getValue();

        assertEquals(EcoPeriod.Month, month.getSelectedEcoPeriod());
        assertEquals(EcoPeriod.Year, year.getSelectedEcoPeriod());
        assertNotEquals(month.getEcoChartData(), year.getEcoChartData());
    }
}
