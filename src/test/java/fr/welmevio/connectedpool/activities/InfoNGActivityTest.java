/*
 * Signs in and raises the controller's firmware version. It opens the maintenance screen and,
 * through its info button, the info screen. From the backups list it creates a backup named
 * Spring. It then checks the stubbed cloud's stored backups and the confirmation dialog.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;

/** Device info (from a device screen's info button): a backup of the device is created in the cloud. */
@RunWith(RobolectricTestRunner.class)
public class InfoNGActivityTest extends CloudTest {

    @Test
    public void aNamedBackupIsStoredInTheCloud() throws Exception {
        Activity main = signIn();
        // a controller on firmware 6 or later keeps its settings and backups in the cloud (Product.isIJCCompatible)
        Product controller = DataManager.getInstance().getDevice("1500A1B2C3D401");
        // The version is set on both the product and its cached copy in DataManager, so either one
        // reads 6.1.0.
        controller.manufacturerData.setVSoft("6.1.0");
        DataManager.getInstance().getDeviceCache(controller).manufacturerData.setVSoft("6.1.0");
        // The maintenance screen is opened directly with the controller's serial number, then
        // followed for up to 300 ms.
        Activity deviceScreen = StartApp.follow(StartApp.open(new Intent(main, ControllerMaintenanceActivity.class)
                .putExtra("deviceSerialNumber", "1500A1B2C3D401")), 300);
        ((WFBLActivity) deviceScreen).clickInfo();
        Activity info = StartApp.follow(deviceScreen, 1000);
        assertEquals(InfoNGActivity.class, info.getClass());

        ListView backups = info.findViewById(R.id.section4);
        // Clicking position 0 of the backups section, with a null view, opens the naming dialog.
        // There the name is typed and confirmed with the positive button.
        backups.performItemClick(null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Spring");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Following for up to 3 s gives the backup request time to reach the stub cloud before its
        // snapshot is read.
        StartApp.follow(info, 3000);

        boolean stored = false;
        // Scans every backup in the cloud snapshot. The |= keeps stored true once any entry is
        // named Spring and belongs to module m-controller, wherever it sits in the array.
        for (JsonElement e : cloud.api().snapshot().getAsJsonArray("backups")) {
            JsonObject backup = e.getAsJsonObject();
            stored |= backup.get("name").getAsString().equals("Spring") && backup.get("module").getAsString().equals("m-controller");
        }
        assertTrue(stored);
        // The success message is read from the newest dialog's decor view.
        assertTrue(StartApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(info.getString(R.string.backupCreatedSuccessfully)));
    }
}
