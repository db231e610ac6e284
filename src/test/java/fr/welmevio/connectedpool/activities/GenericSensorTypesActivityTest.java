/*
 * Registers a generic sensor module locally and opens the type picker for its serial number. It
 * taps the rain sensor row and inspects the intent the picker started, without running the next
 * screen.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.products.Product;

/** Picking the type of sensor wired to a generic sensor module. */
@RunWith(RobolectricTestRunner.class)
public class GenericSensorTypesActivityTest {

    @Test
    public void pickingATypeOpensThePresetsOfThatType() {
        Context context = ApplicationProvider.getApplicationContext();
        // The module's serial number is the only link between the picker and the registered
        // device.
        Product module = DeviceScreens.device(CtesWFBL.MTYPE_LRMS_EU, "7400A1B2C3D4E5", "Garden sensors");
        // as the generic sensor screen opens it
        Activity types = StartApp.open(new Intent(context, GenericSensorTypesActivity.class)
                .putExtra("deviceSerialNumber", module.manufacturerData.getSN()));

        // The row is tapped by the text that rainSensor.toString() returns.
        DeviceScreens.tap(types, Input.SensorType.rainSensor.toString());

        // Robolectric records started intents instead of launching them, so the next screen is
        // checked only through its intent.
        Intent next = Shadows.shadowOf(types).getNextStartedActivity();
        assertEquals(GenericSensorsListActivity.class.getName(), next.getComponent().getClassName());
        // The -1 default makes a missing type extra fail this check.
        assertEquals(Input.SensorType.rainSensor.getIntValue(), next.getIntExtra("fr.welmevio.connectedpool.type", -1));
    }
}
