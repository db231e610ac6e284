package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import blestub.BleDevice;
import fr.welmevio.connectedpool.BleTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * Manual water analysis: every probe of the pool sensor nearby is fed, each input is read over
 * Bluetooth, then the samples are sent to the cloud. The screen is opened as the indicators tab of
 * the former interface opens it (IndicatorsFragment.onClickAnalyzer); the current one has no entry.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualWaterAnalysisActivityTest extends BleTest {

    @Test
    public void aQuickAnalysisReadsEachInputThenSendsTheSamplesToTheCloud() throws Exception {
        Activity main = signIn();
        Product sensor = nearby("1900A1B2C3D402", "C0:FF:EE:00:00:02");
        BleDevice device = ble.device("1900A1B2C3D402");
        device.measure(2, 731);
        device.measure(3, 688);
        main.startActivity(new Intent(main, ManualWaterAnalysisActivity.class));
        Activity analysis = reach(main, ManualWaterAnalysisActivity.class, 2000);

        analysis.findViewById(R.id.button_quick_reading).performClick();
        await(() -> device.fed.size() == device.inputCount(), 5000);
        assertEquals(device.inputCount(), device.fed.size());
        // the quick analysis lets the probes settle for a minute, then reads them and stops feeding them
        pass(61);
        // the samples go to the cloud, then the check popup closes with the screen
        await(() -> {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return analysis.isFinishing();
        }, 10000);

        assertTrue(device.fed.isEmpty());
        assertTrue(analysis.isFinishing());
        assertEquals("731", lastSample(sensor.inputsData.mInputs[2].getId()));
        assertEquals("688", lastSample(sensor.inputsData.mInputs[3].getId()));
    }

    private String lastSample(String inputId) {
        JsonArray samples = cloud.api().snapshot().getAsJsonObject("samples").getAsJsonArray(inputId);
        JsonElement last = samples.get(samples.size() - 1);
        return last.getAsJsonObject().get("value").getAsString();
    }
}
