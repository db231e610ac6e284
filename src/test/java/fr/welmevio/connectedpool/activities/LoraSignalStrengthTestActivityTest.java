package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.concurrent.TimeUnit;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.products.Product;

/** LoRa signal test: the screen names the relay the device is paired with; a test no relay answers shows no link. */
@RunWith(RobolectricTestRunner.class)
public class LoraSignalStrengthTestActivityTest {

    @Test
    public void aTestNoDeviceAnswersEndsWithTheDeviceOutOfReach() throws Exception {
        DeviceScreens.device(15, "1500A1B2C3D450", "Garden relay");
        Product device = DeviceScreens.device(21, "2100A1B2C3D451", "Pool controller");
        device.generalData.setParentSN("1500A1B2C3D450");
        Activity test = StartApp.follow(StartApp.open(new Intent(ApplicationProvider.getApplicationContext(), LoraSignalStrengthTestActivity.class)
                .putExtra("fromInstallation", false).putExtra("deviceSerialNumber", "2100A1B2C3D451")), 300);
        assertTrue(StartApp.texts(test).contains("Garden relay"));

        test.findViewById(R.id.testButtonBackground).performClick();
        assertFalse(test.findViewById(R.id.testButtonBackground).isEnabled());
        StartApp.follow(test, 3000);
        // no device answers: the run ends after its 10 s progress, the device is taken as out of
        // reach (offline) so the buttons stay off, and no link is shown
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        StartApp.follow(test, 300);

        assertEquals(View.INVISIBLE, test.findViewById(R.id.progress).getVisibility());
        assertFalse(device.communicationData.isOnline());
        assertFalse(test.findViewById(R.id.testButtonBackground).isEnabled());
        assertFalse(StartApp.texts(test).contains(test.getString(R.string.connectionEstablished)));
    }
}
