/*
 * Opens the pump speed picker for a voltage regulator registered in the data manager, and checks
 * that leaving the picker writes the chosen speed into the output's pending settings. The picker
 * starts from the stored speed, showing 2250 as 15. After moving it to 16 the test expects 2400,
 * so one step is worth 150 here.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.NumberPicker;

import androidx.test.core.app.ApplicationProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.products.Product;

/** The pump speed picker of the voltage regulator's settings. */
@RunWith(RobolectricTestRunner.class)
public class PickerActivityTest {

    @Test
    public void leavingWithEightyPercentPutsTheSpeedInThePendingSettings() throws Exception {
        Product regulator = DataManager.getInstance().createProductWithManufacturerType(CtesWFBL.MTYPE_IPX, CtesWFBL.MIPXTYPE_A2E_VOLTAGE_REGULATOR);
        // Must match the deviceSerialNumber extra given to the picker below, which is how the
        // picker finds the regulator.
        regulator.manufacturerData.setSN("FD00A1B2C3D413");
        regulator.outputs.get(0).setmId("o-a2e");
        regulator.outputs.get(0).setIpxDataJSON(new JSONObject("{\"programming\":{\"pumpSpeed\":2250}}"));   // 75 %
        // Without this the picker has no device to read the speed from or to write it to.
        DataManager.getInstance().addProductToDevicesList(regulator);
        // as the settings screen opens it (its startActivity adds the regulator's serial number)
        Activity picker = StartApp.open(new Intent(ApplicationProvider.getApplicationContext(), PickerActivity.class)
                .putExtra("isPumpSpeedView", true).putExtra("deviceSerialNumber", "FD00A1B2C3D413"));
        NumberPicker values = picker.findViewById(R.id.picker);
        assertEquals(15, values.getValue());

        values.setValue(16);
        // Going back is what commits the value; no separate save is pressed.
        picker.onBackPressed();

        // Read from the pending copy, which is where the picker writes.
        assertEquals(2400, regulator.outputs.get(0).getPendingIpxDataJson().getJSONObject("programming").getInt("pumpSpeed"));
    }
}
