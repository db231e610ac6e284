/*
 * Checks that the device information screen raises the alert icon on its software update row when
 * the device reports firmware older than the version the app carries.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.products.Product;

/** Device information: the software update row flags a device older than the firmware the app carries. */
@RunWith(RobolectricTestRunner.class)
public class ControllerInformationActivityTest {

    @Test
    public void anOlderFirmwareShowsTheUpdateArrow() throws Exception {
        // R.raw.devices_version carries 1.0.0 for this kind of device (resource "lrph")
        Product device = DeviceScreens.device(CtesWFBL.MTYPE_LRPH, "6500A1B2C3D410", "Heat pump");
        // 0.9.0 against the carried 1.0.0 is the older case that the alert is for.
        device.manufacturerData.setVSoft("0.9.0");

        Activity info = StartApp.follow(StartApp.open(new Intent(ApplicationProvider.getApplicationContext(), ControllerInformationActivity.class)
                .putExtra("deviceSerialNumber", "6500A1B2C3D410")), 300);
        DeviceScreens.layout(info);

        // The row is found by its label text, and the alert image sits in the label's parent, not
        // in the label itself.
        View row = (View) DeviceScreens.find(info.getWindow().getDecorView(), info.getString(R.string.softwareUpdate)).getParent();
        assertEquals(View.VISIBLE, row.findViewById(R.id.alertImageView).getVisibility());
    }
}
