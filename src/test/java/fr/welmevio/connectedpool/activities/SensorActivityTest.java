/*
 * Opens SensorActivity for a flow sensor made with DeviceScreens.device, with neither a BLE stub
 * nor a sign-in. The test checks that the device's name is shown and that the inputs list has one
 * row. Clicking that row must start SensorInputDataCollectionActivity with input index 0 and the
 * same serial.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.products.Product;

/** The pool sensor device screen (type 117), without the device nearby. */
@RunWith(RobolectricTestRunner.class)
public class SensorActivityTest {

    @Test
    public void tappingAnInputOpensItsData() {
        Context context = ApplicationProvider.getApplicationContext();
        Product sensor = DeviceScreens.device(CtesWFBL.MTYPE_LRFL_EU, "7500A1B2C3D4E7", "Flow sensor");
        // as App.getControllerViewIntent opens it for this type
        Activity screen = StartApp.open(new Intent(context, SensorActivity.class)
                .putExtra("deviceSerialNumber", sensor.manufacturerData.getSN()));
        // Laying out the screen makes its texts readable and the list's first row exist for
        // getChildAt below.
        DeviceScreens.layout(screen);
        assertTrue(StartApp.texts(screen).contains("Flow sensor"));

        ListView inputs = screen.findViewById(R.id.section1);
        // the flow sensor has one input
        assertEquals(1, inputs.getAdapter().getCount());
        inputs.performItemClick(inputs.getChildAt(0), 0, 0);

        // Robolectric records the started intent instead of launching it; it is read back from the
        // screen's shadow.
        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(SensorInputDataCollectionActivity.class.getName(), next.getComponent().getClassName());
        // The default of -1 makes a missing extra fail rather than pass as 0.
        assertEquals(0, next.getIntExtra("fr.welmevio.connectedpool.input", -1));
        assertEquals(sensor.manufacturerData.getSN(), next.getStringExtra("deviceSerialNumber"));
    }
}
