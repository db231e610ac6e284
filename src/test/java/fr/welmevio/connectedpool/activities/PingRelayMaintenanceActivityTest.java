package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.DataManager;

/** Relay ping: of the devices nearby, only relays are offered. */
@RunWith(RobolectricTestRunner.class)
public class PingRelayMaintenanceActivityTest {

    @Test
    public void onlyNearbyRelaysAreListed() throws Exception {
        DeviceScreens.device(21, "2100A1B2C3D430", "Pool controller");
        DataManager.getInstance().getNearbyBluetoothDevicesList().add(DeviceScreens.device(15, "1500A1B2C3D431", "Garden relay"));
        DataManager.getInstance().getNearbyBluetoothDevicesList().add(DeviceScreens.device(25, "2500A1B2C3D432", "Pool sensor"));

        Activity ping = StartApp.follow(StartApp.open(new Intent(ApplicationProvider.getApplicationContext(), PingRelayMaintenanceActivity.class)
                .putExtra("deviceSerialNumber", "2100A1B2C3D430")), 500);
        DeviceScreens.layout(ping);

        String shown = StartApp.texts(ping);
        assertTrue(shown, shown.contains("Garden relay"));
        assertFalse(shown, shown.contains("Pool sensor"));
    }
}
