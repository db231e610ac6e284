package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;

/** Device backups: the cloud's backup of the device is listed, and restoring it sends it back to the cloud. */
@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest extends CloudTest {

    @Test
    public void restoringABackupSendsItsSettingsToTheCloud() throws Exception {
        Activity main = signIn();
        // a controller on firmware 6 or later keeps its settings and backups in the cloud (Product.isIJCCompatible)
        Product controller = DataManager.getInstance().getDevice("1500A1B2C3D401");
        controller.manufacturerData.setVSoft("6.1.0");
        DataManager.getInstance().getDeviceCache(controller).manufacturerData.setVSoft("6.1.0");
        // as InfoNGActivity's "restore from a save" row opens it, with the device's extras
        Activity backups = StartApp.follow(StartApp.open(new Intent(main, BackupActivity.class)
                .putExtra("deviceSerialNumber", "1500A1B2C3D401")), 2000);
        DeviceScreens.layout(backups);
        assertTrue(StartApp.texts(backups).contains("Before winter"));
        ListView list = backups.findViewById(R.id.backupsListView);
        list.performItemClick(list.getChildAt(0), 0, 0);
        backups.findViewById(R.id.optionTextView).performClick();
        StartApp.follow(backups, 3000);

        JsonObject stored = module(cloud.api().snapshot(), "m-controller");
        assertEquals("Controller before winter", stored.get("name").getAsString());
        assertTrue(backups.isFinishing());
    }
}
