package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;

/** The diagnosis screen: the pool's water chemistry correction protocol. */
@RunWith(RobolectricTestRunner.class)
public class PreconizationOcedisActivityTest {

    @Test
    public void theScreenShowsTheDiagnosisAndItsSteps() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        ConnectedPool pool = new ConnectedPool();
        pool.setRemoteIdentifier("p-diag");
        pool.setWaterChemistryCorrectionProtocol(new JSONObject()
                .put("diagnosis", new JSONObject().put("message", "The pH is too high"))
                .put("steps", new JSONArray().put(new JSONObject().put("index", 0).put("title", "Add pH minus").put("isCurrent", true))));
        DataManager.getInstance().addConnectedPoolToList(pool);
        // as the indicators tab's diagnosis row opens it, with the current pool
        Activity diagnosis = StartApp.open(new Intent(context, PreconizationOcedisActivity.class).putExtra("connectedPool", "p-diag"));
        DeviceScreens.layout(diagnosis);

        String shown = StartApp.texts(diagnosis);
        assertTrue(shown.contains("The pH is too high"));
        assertTrue(shown.contains("Add pH minus"));
    }
}
