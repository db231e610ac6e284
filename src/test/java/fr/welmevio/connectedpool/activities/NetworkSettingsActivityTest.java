package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;

/** Network settings: a fixed address typed in is kept for the device's network configuration. */
@RunWith(RobolectricTestRunner.class)
public class NetworkSettingsActivityTest {

    @Test
    public void aFixedIpAddressIsKeptForTheDevice() throws Exception {
        Product relay = DeviceScreens.device(15, "1500A1B2C3D440", "Relay");
        Activity settings = StartApp.follow(StartApp.open(new Intent(ApplicationProvider.getApplicationContext(), NetworkSettingsActivity.class)
                .putExtra("fromInstallation", false).putExtra("deviceSerialNumber", "1500A1B2C3D440")), 500);
        DeviceScreens.layout(settings);

        firstSwitch(settings.getWindow().getDecorView()).setChecked(false);
        DeviceScreens.tap(settings, settings.getString(R.string.ipAddress));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("192.0.2.50");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.follow(settings, 300);
        DeviceScreens.layout(settings);

        assertEquals("192.0.2.50", DataManager.getInstance().getDeviceCache(relay).communicationData.getIPAddress());
        assertTrue(StartApp.texts(settings).contains("192.0.2.50"));
    }

    private static CompoundButton firstSwitch(View view) {
        if (view instanceof CompoundButton) {
            return (CompoundButton) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CompoundButton found = firstSwitch(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
