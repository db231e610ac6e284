package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.products.Product;

/** Firmware update over Bluetooth: the update of the device whose address is passed starts by connecting. */
@RunWith(RobolectricTestRunner.class)
public class BleDfuActivityTest {

    @Test
    public void theUpdateStartsByConnectingToTheDevice() throws Exception {
        Product device = DeviceScreens.device(101, "6500A1B2C3D460", "Heat pump");
        // as BaseActivity's update prompt starts it
        Activity dfu = StartApp.follow(StartApp.open(new Intent(ApplicationProvider.getApplicationContext(), BleDfuActivity.class)
                .putExtra("dfu", device.manufacturerData.getBleAddress())), 300);

        String shown = StartApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("Heat pump"));
        assertTrue(shown, shown.contains(dfu.getString(R.string.connecting)));
    }
}
