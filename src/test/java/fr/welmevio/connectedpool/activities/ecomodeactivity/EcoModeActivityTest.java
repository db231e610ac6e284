package fr.welmevio.connectedpool.activities.ecomodeactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.ComposeScreens;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.extensions.DateExtensionKt;

import kotlin.collections.CollectionsKt;

/** Eco mode: the Indicators tab shows the pool's water gauge, which opens the eco mode screen (the year's water estimated without a flow meter); its period choice changes the figures. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class EcoModeActivityTest extends CloudTest {

    @Test
    public void theWaterGaugeOpensTheEcoFiguresOfEachPeriod() throws Exception {
        // the shipped pool sensor's fifth input is a flow meter, a sensor of the eco mode section (the others are of the water)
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
        // each month's estimate stands over its own label (the screen's, oldest first): the covered surface's
        // evaporation, 32 × 0.9 m³ less the 99 % its bubble cover cuts, over the 5 months of May to September
        // or over the other 7
        List<Integer> months = CollectionsKt.reversed(DateExtensionKt.getLastXMonthsValues(new Date(), 6));
        for (int i = 0; i < months.size(); i++) {
            double water = month.getEcoChartData().getEntries().get(i).getStackedEntry().getX2() * month.getEcoChartData().getMaxMetricEntry().getValue() / 100;
            assertEquals(months.toString(), 0.288 / (months.get(i) >= 5 && months.get(i) <= 9 ? 5 : 7), water, 0.001);
        }

        ComposeScreens.tap(eco.getString(R.string.year));
        StartApp.follow(eco, 2000);
        EcoModeUiState.Loaded year = (EcoModeUiState.Loaded) model.getUiState().getValue();

        assertEquals(EcoPeriod.Month, month.getSelectedEcoPeriod());
        assertEquals(EcoPeriod.Year, year.getSelectedEcoPeriod());
        assertNotEquals(month.getEcoChartData(), year.getEcoChartData());
        // a year label under each bar, the oldest first
        List<String> years = new ArrayList<>();
        for (int i = year.getEcoChartData().getEntries().size() - 1; i >= 0; i--) {
            years.add(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - i));
        }
        assertEquals(years, CollectionsKt.reversed(DateExtensionKt.getLastXYearStringValues(new Date(), 6)));
    }
}
