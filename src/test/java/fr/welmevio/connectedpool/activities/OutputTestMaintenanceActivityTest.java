package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.NumberPicker;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/** Output test: a pool controller's outputs are offered, and a test no device answers fails. */
@RunWith(RobolectricTestRunner.class)
public class OutputTestMaintenanceActivityTest {

    @Test
    public void testingAnOutputWithNoDeviceReportsTheFailure() throws Exception {
        DeviceScreens.device(21, "2100A1B2C3D420", "Pool controller");
        Activity screen = StartApp.follow(StartApp.open(new Intent(ApplicationProvider.getApplicationContext(), OutputTestMaintenanceActivity.class)
                .putExtra("deviceSerialNumber", "2100A1B2C3D420")), 300);

        NumberPicker picker = screen.findViewById(R.id.relayPicker);
        assertArrayEquals(new String[]{screen.getString(R.string.Arret), screen.getString(R.string.pump),
                screen.getString(R.string.auxiliary) + " 1", screen.getString(R.string.auxiliary) + " 2"}, picker.getDisplayedValues());
        picker.setValue(1);
        screen.findViewById(R.id.buttonTestMaintenance).performClick();
        StartApp.follow(screen, 3000);

        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(StartApp.texts(popup.getWindow().getDecorView()).contains(screen.getString(R.string.testFailed)));
    }
}
