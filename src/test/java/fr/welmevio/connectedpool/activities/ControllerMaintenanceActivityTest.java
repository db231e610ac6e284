/*
 * Opens controller maintenance for a pool controller known only to the app, taps its output test
 * row, and checks that the output test screen opens on that same device.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;

/** Controller maintenance: its rows open the device's tests. */
@RunWith(RobolectricTestRunner.class)
public class ControllerMaintenanceActivityTest {

    @Test
    public void theTestOutputsRowOpensTheOutputTestOfTheDevice() throws Exception {
        DeviceScreens.device(CtesWFBL.MTYPE_LRPC_EU, "2100A1B2C3D490", "Pool controller");
        // as the maintenance tab opens it once the device was read
        Activity maintenance = StartApp.follow(StartApp.open(new Intent(ApplicationProvider.getApplicationContext(), ControllerMaintenanceActivity.class)
                .putExtra("deviceSerialNumber", "2100A1B2C3D490")), 300);

        // Tapped by its label; tap climbs from the label to the nearest ancestor that has a click
        // listener.
        DeviceScreens.tap(maintenance, maintenance.getString(R.string.testOutputTitle));
        Activity test = StartApp.follow(maintenance, 1000);

        assertEquals(OutputTestMaintenanceActivity.class, test.getClass());
        // The serial number shows that the device passed by intent reaches the test screen, not
        // merely that the screen opened.
        assertEquals("2100A1B2C3D490", ((OutputTestMaintenanceActivity) test).device.manufacturerData.getSN());
    }
}
