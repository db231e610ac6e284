/*
 * Runs against the stubbed cloud without signing in. A generic sensor module is registered
 * locally, and the preset list opens for the analog thermometer type. The list is followed for up
 * to 2 s so the presets can load. A tap on one preset must then start the set-up screen with that
 * preset passed as JSON.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.products.Product;

/** The probe presets of one sensor type, fetched from the cloud: tapping one starts its installation. */
@RunWith(RobolectricTestRunner.class)
public class GenericSensorsListActivityTest extends CloudTest {

    @Test
    public void tappingAPresetStartsItsInstallation() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // A different serial number from the sensor type test is used, so each test registers its
        // own module.
        Product module = DeviceScreens.device(CtesWFBL.MTYPE_LRMS_EU, "7400A1B2C3D4E6", "Garden sensors");
        // as the sensor type screen opens it for the analog thermometer (listed with PT100 ones)
        Activity presets = StartApp.follow(StartApp.open(new Intent(context, GenericSensorsListActivity.class)
                .putExtra("deviceSerialNumber", module.manufacturerData.getSN())
                .putExtra("fr.welmevio.connectedpool.type", Input.SensorType.thermometer_analog.getIntValue())), 2000);

        DeviceScreens.tap(presets, "Pressure 0-4 bar");
        // Following for up to 1000 ms returns the activity started by the tap.
        Activity setup = StartApp.follow(presets, 1000);

        assertEquals(SensorSetUpActivity.class, setup.getClass());
        // The preset travels as a JSON string in the selectedSensorPreset extra. Parsing it and
        // reading its id shows that the tapped preset, sp-pressure, was the one handed over.
        assertEquals("sp-pressure", new JSONObject(setup.getIntent().getStringExtra("selectedSensorPreset")).getString("id"));
        assertTrue(StartApp.texts(setup).contains("Connect the sensor to the input"));
    }
}
