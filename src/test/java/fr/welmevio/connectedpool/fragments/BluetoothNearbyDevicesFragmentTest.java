/*
 * Adds two products with different signal strengths to the DataManager's nearby Bluetooth list,
 * opens the maintenance screen and checks that the stronger one is listed first. Each product
 * comes from createProductWithManufacturerType, with its serial number, name and RSSI filled in.
 */
package fr.welmevio.connectedpool.fragments;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.activities.MaintenanceActivity;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.products.Product;

/** Maintenance tab: the Bluetooth devices nearby are listed, the strongest signal first. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothNearbyDevicesFragmentTest {

    @Test
    public void nearbyDevicesAreListedStrongestSignalFirst() throws Exception {
        nearby(CtesWFBL.MTYPE_LRPC_EU, "2100A1B2C3D4C0", "Far controller", 1);
        // RSSI 4 is stronger than 1, so "Near sensor" must come above "Far controller" even though
        // it was added second.
        nearby(CtesWFBL.MTYPE_LRPG_EU, "2500A1B2C3D4C1", "Near sensor", 4);

        Activity maintenance = StartApp.follow(StartApp.open(new Intent(ApplicationProvider.getApplicationContext(), MaintenanceActivity.class)), 500);
        View root = maintenance.getWindow().getDecorView();
        // The window is given a 1080×1920 size and laid out so that the list binds its rows and
        // their texts can be read.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);

        String shown = StartApp.texts(maintenance);
        assertTrue(shown, shown.contains("Near sensor\n  Far controller"));
    }

    private static void nearby(int type, String serialNumber, String name, int rssi) {
        Product product = DataManager.getInstance().createProductWithManufacturerType(type);
        product.manufacturerData.setSN(serialNumber);
        product.generalData.setName(name);
        product.generalData.setRssi(rssi);
        DataManager.getInstance().getNearbyBluetoothDevicesList().add(product);
    }
}
