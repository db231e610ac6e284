/*
 * Signs in against the cloud stub and finds the m-sensor module. It opens SensorHistoryActivity
 * with pool p-demo, that module's serial, input index 1 and sensor index -1. After running the
 * app, it checks that the screen has not closed itself and that its combined chart holds at least
 * one entry.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.github.mikephil.charting.charts.CombinedChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;

/** The history chart of one sensor input, from the cloud's computed chart data. */
@RunWith(RobolectricTestRunner.class)
public class SensorHistoryActivityTest extends CloudTest {

    @Test
    public void theDayChartIsDrawnFromTheComputedChartData() throws Exception {
        Activity main = signIn();
        Product sensor = DataManager.getInstance().getDeviceWithPlatformId("m-sensor");
        // as the indicators tab opens it for the pH gauge (second input)
        Intent intent = new Intent(main, SensorHistoryActivity.class)
                .putExtra("connectedPool", "p-demo")
                .putExtra("deviceSerialNumber", sensor.manufacturerData.getSN())
                .putExtra("inputIndex", 1).putExtra("sensorIndex", -1);
        // follow runs the app for 2000 ms, time for the chart data to come from the cloud stub.
        Activity history = StartApp.follow(StartApp.open(intent), 2000);

        assertFalse(history.isFinishing());
        CombinedChart chart = history.findViewById(R.id.chart);
        // getData is checked for null first, so a chart with no data fails the assertion rather
        // than throwing.
        assertTrue(chart.getData() != null && chart.getData().getEntryCount() > 0);
    }
}
