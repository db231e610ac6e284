/*
 * Adds a second backup of the signed-in user's controller from its information screen, opens the
 * backup list, deletes the cloud's "Before winter" through its row's context menu, then checks
 * both the cloud snapshot and the list. The controller's firmware is raised on the device and on
 * its DataManager cache so the information screen offers cloud backups.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;

/** Device backups: of two backups, the one deleted leaves the cloud and the list, the other stays listed. */
@RunWith(RobolectricTestRunner.class)
public class BackupDeletionTest extends CloudTest {

    @Test
    public void deletingOneOfTwoBackupsKeepsTheOtherListed() throws Exception {
        Activity main = signIn();
        // a controller on firmware 6 or later keeps its settings and backups in the cloud (Product.isIJCCompatible)
        Product controller = DataManager.getInstance().getDevice("1500A1B2C3D401");
        controller.manufacturerData.setVSoft("6.1.0");
        DataManager.getInstance().getDeviceCache(controller).manufacturerData.setVSoft("6.1.0");
        Activity deviceScreen = StartApp.follow(StartApp.open(new Intent(main, ControllerMaintenanceActivity.class)
                .putExtra("deviceSerialNumber", "1500A1B2C3D401")), 300);
        ((WFBLActivity) deviceScreen).clickInfo();
        // clickInfo belongs to WFBLActivity; follow then gives the information screen it opened.
        Activity info = StartApp.follow(deviceScreen, 1000);
        // a second backup next to the cloud's "Before winter"
        ListView section = info.findViewById(R.id.section4);
        // Item 0 of this section asks for a new backup's name in a dialog.
        section.performItemClick(null, 0, 0);
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.editText)).setText("Spring");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the new backup time to be saved in the cloud before the list is opened.
        StartApp.follow(info, 3000);
        // Item 1 of the same section opens the backup list.
        section.performItemClick(null, 1, 1);
        Activity backups = StartApp.follow(info, 3000);
        assertEquals(BackupActivity.class, backups.getClass());
        DeviceScreens.layout(backups);

        ListView list = backups.findViewById(R.id.backupsListView);
        View winter = (View) DeviceScreens.find(list, "Before winter").getParent();
        // The text's parents are climbed up to the list's direct child, the row whose context menu
        // is wanted.
        while (winter.getParent() != list) {
            winter = (View) winter.getParent();
        }
        list.showContextMenuForChild(winter);
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 0 of the context menu deletes the backup.
        menu.performItemClick(null, 0, 0);
        StartApp.follow(backups, 3000);
        // Laid out again so the list's text shows the state after the deletion.
        DeviceScreens.layout(backups);

        List<String> stored = new ArrayList<>();
        for (JsonElement e : cloud.api().snapshot().getAsJsonArray("backups")) {
            JsonObject backup = e.getAsJsonObject();
            // Only backups of this controller's module are collected; backups of other modules in
            // the snapshot are ignored.
            if (backup.get("module").getAsString().equals("m-controller")) {
                stored.add(backup.get("name").getAsString());
            }
        }
        // Exactly one backup is left, the new one, so "Before winter" is gone from the cloud.
        assertEquals(List.of("Spring"), stored);
        String shown = StartApp.texts(list);
        assertTrue(shown, shown.contains("Spring"));
        assertFalse(shown, shown.contains("Before winter"));
    }
}
