/*
 * Goes from maintenance to the relay's screen, then opens network settings twice. Each time it
 * types an address, presses Done and checks the address on the BleDevice. open() waits until the
 * screen's hasBeenRead flag is set, so the values it shows are the device's own. write() returns
 * to the relay screen after each save, which lets open() be called a second time.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import blestub.BleDevice;
import fr.welmevio.connectedpool.BleTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/** Network settings (a relay's maintenance): the device's network configuration is read, changed and written back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class NetworkSettingsActivityTest extends BleTest {

    @Test
    public void aFixedAddressIsWrittenToTheRelayThenReadBackAndChanged() throws Exception {
        // The device handle is taken first so its network record can be read after each write.
        BleDevice relay = ble.device("0600A1B2C3D405");
        Activity maintenance = maintenance();
        // The relay's row appears asynchronously, so the test polls the screen text for up to 5 s
        // before tapping.
        await(() -> StartApp.texts(maintenance).contains("Pool relay"), 5000);
        tapText(maintenance, "Pool relay");
        Activity relayScreen = reach(maintenance, ControllerMaintenanceActivity.class, 5000);

        Activity settings = open(relayScreen);
        // The first switch in the view tree is turned off before writing, as the isIPAutomatic
        // check then expects it to be off.
        firstSwitch(settings.getWindow().getDecorView()).setChecked(false);
        write(settings, relayScreen, "192.0.2.50");
        assertFalse(relay.network().getBoolean("isIPAutomatic"));
        assertEquals("192.0.2.50", relay.network().getString("ipAddress"));

        // read back from the device, then changed
        settings = open(relayScreen);
        // The second open shows the address read back from the device, proving the first write
        // reached it.
        assertTrue(StartApp.texts(settings).contains("192.0.2.50"));
        write(settings, relayScreen, "192.0.2.77");
        assertEquals("192.0.2.77", relay.network().getString("ipAddress"));
    }

    /**
     * Taps the settings row, waits for the activity, then waits up to 5 s for the device read to
     * finish before laying it out.
     */
    private static Activity open(Activity relayScreen) throws Exception {
        tapText(relayScreen, relayScreen.getString(R.string.networkSettings));
        Activity settings = reach(relayScreen, NetworkSettingsActivity.class, 2000);
        await(() -> ((NetworkSettingsActivity) settings).hasBeenRead, 5000);
        DeviceScreens.layout(settings);
        return settings;
    }

    /** Types the address and presses Done: the screen closes once the device has it. */
    private static void write(Activity settings, Activity relayScreen, String address) throws InterruptedException {
        tapText(settings, settings.getString(R.string.ipAddress));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(address);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the dialog's OK handler, which is posted to the main looper, before Done is
        // pressed.
        ShadowLooper.idleMainLooper();
        // Done: the write to the device starts here, and the screen finishes once the device has
        // the address.
        settings.findViewById(R.id.optionTextView).performClick();
        StartApp.follow(settings, 500);
        // Advances the main looper clock by 2 s so delayed steps after the write can run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        await(settings::isFinishing, 5000);
        assertTrue(settings.isFinishing());
        // Returns to the relay screen so the next open() starts from there.
        back(settings, relayScreen);
    }

    /**
     * Depth-first search that checks the view itself, then each child in order; returns the first
     * CompoundButton, or null if there is none.
     */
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
