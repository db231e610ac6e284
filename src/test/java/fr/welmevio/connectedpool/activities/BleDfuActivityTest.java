package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import fr.welmevio.connectedpool.BleTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.com.ble.DfuService;
import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * Firmware update over Bluetooth of the pool controller nearby: the app hands its firmware file and
 * address to the DFU library's service. The transfer itself, the library's own protocol with the
 * device, is where the run stops: the stand-in does not play it.
 */
@RunWith(RobolectricTestRunner.class)
public class BleDfuActivityTest extends BleTest {

    @Test
    public void theControllersFirmwareIsHandedToTheDfuServiceForItsAddress() throws Exception {
        Activity main = signIn();
        Product controller = nearby("1500A1B2C3D401", "C0:FF:EE:00:00:01");
        // as BaseActivity's update prompt starts it
        main.startActivityForResult(new Intent(main, BleDfuActivity.class).putExtra("dfu", controller.manufacturerData.getBleAddress()), 4641);
        Activity dfu = reach(main, BleDfuActivity.class, 2000);
        StartApp.follow(dfu, 500);

        String shown = StartApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains(controller.generalData.getName()));
        Intent service = Shadows.shadowOf((Application) ApplicationProvider.getApplicationContext()).getNextStartedService();
        assertEquals(DfuService.class.getName(), service.getComponent().getClassName());
        assertEquals("C0:FF:EE:00:00:01", service.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
        Uri firmware = service.getParcelableExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_URI");
        assertTrue(String.valueOf(firmware), firmware.toString().endsWith("/raw/lrpc"));
        assertTrue(shown, shown.contains(dfu.getString(R.string.connecting)));
    }
}
