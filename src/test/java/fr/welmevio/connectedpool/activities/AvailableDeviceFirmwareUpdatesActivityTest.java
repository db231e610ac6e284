/*
 * Builds a pool holding two devices of one type, on 0.9.0 and 1.0.0, opens the update list for
 * that pool and reads its text. Only a device below the version the app carries gets a row, so the
 * one already on 1.0.0 is left out.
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
import fr.welmevio.connectedpool.data_model.products.Product;

/** Available firmware updates: the pool's devices older than the firmware the app carries are listed. */
@RunWith(RobolectricTestRunner.class)
public class AvailableDeviceFirmwareUpdatesActivityTest {

    @Test
    public void onlyTheOutdatedDeviceIsListedWithTheNewVersion() throws Exception {
        // R.raw.devices_version carries 1.0.0 for this kind of device
        Product old = DeviceScreens.device(CtesWFBL.MTYPE_LRPH, "6500A1B2C3D470", "Old heat pump");
        old.manufacturerData.setVSoft("0.9.0");
        Product current = DeviceScreens.device(CtesWFBL.MTYPE_LRPH, "6500A1B2C3D471", "New heat pump");
        // Equal to the carried version, so this device is not offered an update.
        current.manufacturerData.setVSoft("1.0.0");
        ConnectedPool pool = new ConnectedPool();
        pool.setRemoteIdentifier("p-updates");
        pool.addDevice(old);
        pool.addDevice(current);
        // The screen finds this pool by the identifier passed as its "connectedPool" extra.
        DataManager.getInstance().addConnectedPoolToList(pool);

        // as the main screen's popup and the account's "updates available" row open it
        Activity updates = StartApp.follow(StartApp.open(new Intent(ApplicationProvider.getApplicationContext(), AvailableDeviceFirmwareUpdatesActivity.class)
                .putExtra("connectedPool", "p-updates")), 300);
        DeviceScreens.layout(updates);

        String shown = StartApp.texts(updates);
        assertTrue(shown, shown.contains(updates.getString(R.string.availableDeviceFirmwareUpdates)));
        // The row gives the device's name with the version it would move to on the next line,
        // 1.0.0, not its own 0.9.0.
        assertTrue(shown, shown.contains("Old heat pump\n  1.0.0"));
        // The up-to-date device has no row at all.
        assertFalse(shown, shown.contains("New heat pump"));
    }
}
