/*
 * Builds a pool with a single relay device in memory and adds it to DataManager directly, with no
 * cloud or BLE base class. It then opens the updates screen for that pool id and checks that the
 * relay is not offered.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;

/**
 * Network configuration updates: a device is offered one only when it is on the app's forced-DNS
 * list (R.raw.forced_opendns, empty in this build) and served by one of the named portals.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkConfigurationUpdatesActivityTest {

    @Test
    public void aDeviceOffTheForcedDnsListIsNotOffered() throws Exception {
        ConnectedPool pool = new ConnectedPool();
        // This identifier is the value passed below as the "connectedPool" extra; the two must
        // match for the screen to find the pool.
        pool.setRemoteIdentifier("p-network");
        pool.addDevice(DeviceScreens.device(CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_EU, "1500A1B2C3D480", "Pool relay"));
        DataManager.getInstance().addConnectedPoolToList(pool);

        Activity updates = StartApp.follow(StartApp.open(new Intent(ApplicationProvider.getApplicationContext(), NetworkConfigurationUpdatesActivity.class)
                .putExtra("connectedPool", "p-network")), 300);
        DeviceScreens.layout(updates);

        String shown = StartApp.texts(updates);
        // Both assertions print the whole screen text as the failure message.
        assertTrue(shown, shown.contains(updates.getString(R.string.noUpdateAvailable)));
        assertFalse(shown, shown.contains("Pool relay"));
    }
}
