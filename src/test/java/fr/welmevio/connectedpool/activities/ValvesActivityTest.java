/*
 * Builds an irrigation controller locally with DeviceScreens.device and opens its stations screen
 * by serial number. It renames station 2 through the rename dialog and picks the second program
 * for it. The checks read the device cache: output index 1 holds the new name, the station at
 * index 1 maps to program index 1, and a view on screen shows the name.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.products.Product;

/** The stations of an irrigation controller: a station's name and program. */
@RunWith(RobolectricTestRunner.class)
public class ValvesActivityTest {

    @Test
    public void theSecondStationIsRenamedAndGivenProgramB() throws Exception {
        Product controller = DeviceScreens.device(CtesWFBL.MTYPE_LRIP_EU, "E600A1B2C3D4E7", "Garden valves");
        // as the module screen's stations row opens it
        Activity valves = StartApp.open(new Intent(ApplicationProvider.getApplicationContext(), ValvesActivity.class)
                .putExtra("deviceSerialNumber", controller.manufacturerData.getSN()));

        // Rows are labelled from one, so "station 2" is output index 1 in the asserts below.
        DeviceScreens.tap(valves, valves.getString(R.string.station) + " 2");
        DeviceScreens.tap(valves, valves.getString(R.string.ChangerNom));
        // The rename dialog is taken as the latest dialog shown, so it must be the last one the
        // tap above opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.editText);
        // an empty name can't be saved
        name.setText("");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        name.setText("Roses");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the positive button's work run before the next tap looks for
        // the program rows.
        ShadowLooper.idleMainLooper();
        // The row is found by the name program index 1 has in the cache, so the tap does not
        // depend on a fixed label.
        DeviceScreens.tap(valves, DataManager.getInstance().getDeviceCache(controller).irrigationData.mPrograms[1].getName());

        Product edited = DataManager.getInstance().getDeviceCache(controller);
        assertEquals("Roses", edited.outputs.get(1).getName());
        assertEquals(1, edited.irrigationData.getEUProgramIndexForStationAtIndex(1));
        assertTrue(DeviceScreens.find(valves.getWindow().getDecorView(), "Roses") != null);
    }
}
