package fr.welmevio.connectedpool.fragments.dashboardfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.ComposeScreens;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/** The pool dashboard, the main screen's first tab: its header, cards and sections (sensors, filter). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class DashboardFragmentTest extends CloudTest {

    @Test
    public void showsThePoolsWaterSensorsFilterAndCards() throws Exception {
        // the pool holds a "filter clogged" card of its sensor
        restartCloud(seed -> pool(seed, "p-demo").getAsJsonObject("notifications").add("n-clogged", JsonParser.parseString(
                "{\"action\": \"filterCloggedAlert\", \"moduleIdentifier\": \"m-sensor\", \"date\": \"2026-12-15T10:00:00.000Z\"}")));

        Activity main = signIn();

        String shown = StartApp.texts(main);
        // the last water temperature, and the swim status of the last pH (7.4) and redox (705) samples
        assertTrue(shown, shown.contains("26.4°"));
        assertTrue(shown, shown.contains(main.getString(R.string.swimmingIsPossible)));
        assertTrue(shown, shown.contains(main.getString(R.string.filterCloggedAlert)));
        // the sensors' section: the pool sensor's last samples (pH, redox, filter pressure)
        assertTrue(shown, shown.contains(main.getString(R.string.sensors)));
        assertTrue(shown, shown.contains("7.4\n  pH"));
        assertTrue(shown, shown.contains("705\n  mV"));
        assertTrue(shown, shown.contains("1.10\n  bar"));
        // the filter's section: the clogging the cloud keeps for the pool
        assertEquals(35, pool(cloud.api().snapshot(), "p-demo").get("cloggingPercentage").getAsInt());
        assertTrue(shown, shown.contains(main.getString(R.string.filterAlmostCloggedAlert, "35")));

        // the sensors' header folds its section away
        ComposeScreens.tap(main.getString(R.string.sensors));
        shown = StartApp.texts(main);
        assertFalse(shown, shown.contains("705"));
        assertTrue(shown, shown.contains(main.getString(R.string.filterAlmostCloggedAlert, "35")));
    }

    @Test
    public void aPoolWithoutSensorsShowsItsFilterAlone() throws Exception {
        // the pool without its sensor and its controller (the gateway, lights and water level
        // regulator measure nothing); its filter is 80 % clogged
        restartCloud(seed -> {
            JsonObject pool = pool(seed, "p-demo");
            pool.getAsJsonArray("modules").remove(JsonParser.parseString("{\"id\": \"m-sensor\"}"));
            pool.getAsJsonArray("modules").remove(JsonParser.parseString("{\"id\": \"m-controller\"}"));
            pool.addProperty("cloggingPercentage", 80);
        });

        Activity main = signIn();

        String shown = StartApp.texts(main);
        assertEquals(80, pool(cloud.api().snapshot(), "p-demo").get("cloggingPercentage").getAsInt());
        assertTrue(shown, shown.contains(main.getString(R.string.filterAlmostCloggedAlert, "80")));
        assertFalse(shown, shown.contains(main.getString(R.string.sensors)));
    }

    @Test
    public void aBusSensorShowsTheLastValuesOfItsProbes() throws Exception {
        // the pool sensor is a bus module: its one input, a Modbus chain, holds a pH and a redox probe
        restartCloud(seed -> {
            JsonObject sensor = module(seed, "m-sensor");
            sensor.addProperty("manufacturerType", "4C");
            sensor.add("inputs", JsonParser.parseString("[{\"index\": 1, \"id\": \"i-bus\", \"type\": 38, \"name\": \"Probes\", \"sensors\": ["
                    + "{\"id\": \"s-ph\", \"type\": 2, \"unit\": 2, \"expression\": \"x/100\", \"expressionInverse\": \"x*100\", \"currentRawValue\": 740},"
                    + "{\"id\": \"s-redox\", \"type\": 3, \"unit\": 3, \"currentRawValue\": 705}]}]"));
        });

        Activity main = signIn();

        String shown = StartApp.texts(main);
        assertTrue(shown, shown.contains("7.4\n  pH"));
        assertTrue(shown, shown.contains("705\n  mV"));
    }

    @Test
    public void anHourlyForecastWithoutUVIndexShowsItsTemperature() throws Exception {
        // the hour's forecast gives no UV index
        restartCloud(seed -> pool(seed, "p-demo").add("hourlyWeatherForecast", JsonParser.parseString(
                "{\"HourlyForecasts\": [{\"WeatherIcon\": 3, \"Temperature\": {\"Value\": 21.4, \"Unit\": \"C\"}}]}")));

        Activity main = signIn();

        String shown = StartApp.texts(main);
        assertTrue(shown, shown.contains("21°"));
        assertFalse(shown, shown.contains("UV "));
    }
}
